/*
 * Checks ApiManager's requests and how it reads the answers of the test server that TestSupport
 * starts. setUp starts that server, runs the app's start at the MILANO fix through
 * BrowseTest.startAppAt, and builds a plain activity for the calls that take one. After each test
 * the shared location holder is dropped. One test checks the lists and wrappers built from the
 * answers. The other checks that refusals come back as exceptions whose message is JSON with a
 * code.
 */
package com.galtarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import com.galtarel.android.api.ApiManager;
import com.galtarel.android.api.TokenNotValidException;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.PromotedAndFeaturedWrapper;
import com.galtarel.android.wrappers.UserWrapper;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each kind of answer of the stand-in server, as ApiManager sends the requests and reads the answers. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // startAppAt drops any earlier location holder before placing the device, so every test
        // here starts from its own fix.
        BrowseTest.startAppAt(app, BrowseTest.MILANO);
        // A bare Activity is enough: getCategoryFlyers and getPromotedFlyers take an Activity,
        // while getFlyer and the user calls take the Application.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void dropLocationManager() throws Exception {
        // BrowseTest's teardown is an instance method, so a throwaway instance runs it.
        new BrowseTest().dropLocationManager();
    }

    @Test
    public void answersListsAndWrappersComputedFromTheRequest() {
        List<String> alimentari = new ArrayList<String>();
        // The ext ids are collected in answer order, so the assertion below checks the order of
        // category 1's flyers as well as which flyers are in it.
        for (FlyerWrapper f : new ApiManager().getCategoryFlyers(activity, 1)) alimentari.add(f.getExt_id());
        assertEquals(Arrays.asList("FLY-AURORA-SETT", "FLY-FRESCO-NUOVI", "FLY-AURORA-ULTIMI"), alimentari);

        PromotedAndFeaturedWrapper p = new ApiManager().getPromotedFlyers(activity);
        assertEquals("CAMP-ELETTRO-TV", p.getFeatured().getList().get(0).getExt_id());
        assertEquals(Integer.valueOf(4), p.getProducts().getProductsCount());
        assertEquals("FLY-AURORA-SETT", p.getPromoted().get(0).getExt_id());
        FlyerWrapper tv = new ApiManager().getFlyer(app, 104);
        assertEquals("http://www.flyers.example/campagne/elettrocasa-tv", tv.getCampaign_url());
        // Flyer 104 is not ads-free; BrowseTest's viewer test relies on this when it expects ad
        // views for 104.
        assertFalse(tv.isAdsFree());
    }

    @Test
    public void reportsABadTokenAndAWrongPasswordAsTheClientExpects() throws Exception {
        // The user is built straight from JSON with a token the server does not accept, so no
        // login request is made.
        UserManager.setCurrentUser(app, new Gson().fromJson("{\"id\":1,\"auth_token\":\"bad\"}", UserWrapper.class));
        try {
            new ApiManager().logoutUser(app);
            fail("a bad token must be refused");
        } catch (TokenNotValidException expected) {
            // The exception's message is the server's JSON body, and its code field tells the
            // kinds of refusal apart: 401 here for the bad token, 1 below for the wrong password.
            assertEquals(401, new JSONObject(expected.getMessage()).getInt("code"));
        }
        try {
            new ApiManager().loginUser(app, "mario.rossi@example.com", "sbagliata");
            fail("a wrong password must be refused");
        } catch (Exception expected) {
            // Any Exception is caught, but the token subtype is rejected, so a wrong password must
            // be reported differently from a bad token.
            assertFalse(expected instanceof TokenNotValidException);
            assertEquals(1, new JSONObject(expected.getMessage()).getInt("code"));
        }
        // After the seeded user logs in, the same logout succeeds with 200, which ties the first
        // failure to the token alone.
        TestSupport.loginSeededUser(app);
        assertEquals(200, new ApiManager().logoutUser(app).getCode());
    }
}
