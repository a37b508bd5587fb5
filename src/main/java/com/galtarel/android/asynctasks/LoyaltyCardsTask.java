/*
 * Runs one of four loyalty-card server operations: list cards, add a card, delete a card or list
 * companies. Which one runs depends on the callback interface given to the constructor. Each
 * constructor sets exactly one callback field, and doInBackground checks them in a fixed order to
 * pick the LoyaltyCardsApi call and store its result in the matching field. onPostExecute then
 * passes a non-null result to onComplete, or else calls onError on the one callback that is set.
 * An invalid token also logs the current user out through UserManager.
 */
package com.galtarel.android.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.galtarel.android.api.LoyaltyCardsApi;
import com.galtarel.android.api.TokenNotValidException;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.LoyaltyCard;
import com.galtarel.android.wrappers.LoyaltyCompany;
import com.galtarel.android.wrappers.MessageWrapper;

import java.util.List;

public class LoyaltyCardsTask extends AsyncTask<Object, Void, Void> {

    public interface LoyaltyCardsLoaderCallback {
        void onComplete(List<LoyaltyCard> cards);

        void onError();
    }

    public interface LoyaltyCardsAddCallback {
        void onComplete(LoyaltyCard card);

        void onError();
    }

    public interface LoyaltyCardsDeleteCallback {
        void onComplete(MessageWrapper message);

        void onError();
    }

    public interface LoyaltyCardsCompaniesListCallback {
        void onComplete(List<LoyaltyCompany> companies);

        void onError();
    }

    private Context mContext;

    /**
     * Result fields, each written only by the branch for its callback; onPostExecute treats a null
     * value after the call as failure.
     */
    private List<LoyaltyCard> mCards;
    private LoyaltyCard mNewCard;
    private List<LoyaltyCompany> mCompanies;

    private MessageWrapper mMessage;

    private LoyaltyCardsLoaderCallback mLoaderCallback;
    private LoyaltyCardsAddCallback mAddCallback;
    private LoyaltyCardsDeleteCallback mDeleteCallback;
    private LoyaltyCardsCompaniesListCallback mCompaniesListCallback;

    public LoyaltyCardsTask(Context context, LoyaltyCardsAddCallback addCallback) {
        mContext = context;
        mAddCallback = addCallback;
    }

    public LoyaltyCardsTask(Context context, LoyaltyCardsDeleteCallback deleteCallback) {
        mContext = context;
        mDeleteCallback = deleteCallback;
    }

    public LoyaltyCardsTask(Context context, LoyaltyCardsLoaderCallback loaderCallback) {
        mContext = context;
        mLoaderCallback = loaderCallback;
    }

    public LoyaltyCardsTask(Context context, LoyaltyCardsCompaniesListCallback companiesListCallback) {
        mContext = context;
        mCompaniesListCallback = companiesListCallback;
    }

    @Override
    protected Void doInBackground(Object... objs) {

        try {

            if (mLoaderCallback != null) {
                mCards = new LoyaltyCardsApi().getLoyaltyCards(mContext);
            }
            else if (mAddCallback != null) {
                // Adding expects execute(Integer, String, String) and casts each position
                // directly, so a missing or wrongly typed argument throws here and ends as
                // onError.
                mNewCard = new LoyaltyCardsApi().addLoyaltyCard(mContext, (Integer)objs[0], (String)objs[1], (String)objs[2]);
            }
            else if (mDeleteCallback != null) {
                // Deleting expects execute(Integer, String), cast the same way.
                mMessage = new LoyaltyCardsApi().removeLoyaltyCard(mContext, (Integer)objs[0], (String)objs[1]);
            }
            else if (mCompaniesListCallback != null) {
                mCompanies = new LoyaltyCardsApi().getLoyaltyCompanies(mContext);
            }

        } catch (TokenNotValidException tokenEx) {
            // After the forced logout the result field stays null, so the callback still receives
            // onError.
            DebugUtility.showLog("tojen  not valid " + tokenEx.getMessage());
            UserManager.logoutCurrentUser(mContext);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The success branches are checked first, and because only one callback is ever set, at
        // most one of the error branches below can match.
        if (mCards != null && mLoaderCallback != null)
            mLoaderCallback.onComplete(mCards);
        else if (mNewCard != null && mAddCallback != null)
            mAddCallback.onComplete(mNewCard);
        else if (mMessage != null && mDeleteCallback != null)
            mDeleteCallback.onComplete(mMessage);
        else if (mCompanies != null && mCompaniesListCallback != null)
            mCompaniesListCallback.onComplete(mCompanies);
        else if (mLoaderCallback != null)
            mLoaderCallback.onError();
        else if (mCompaniesListCallback != null)
            mCompaniesListCallback.onError();
        else if (mAddCallback != null)
            mAddCallback.onError();
        else if (mDeleteCallback != null)
            mDeleteCallback.onError();

    }

}
