/*
 * Adds a loyalty card to the user's account. A LoyaltyCardsTask first fetches the loyalty
 * companies and fills a spinner whose first row is a blank prompt. The card number is either typed
 * or filled in by a ZXing barcode scan, whose result arrives in onActivityResult together with its
 * format. The add button checks the number length and the company choice, then sends company id,
 * number and format through a second LoyaltyCardsTask; on success it sets RESULT_OK, finishes and
 * tracks whether the card was scanned.
 */
package com.galtarel.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ginocapasso.galtarel.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.galtarel.android.asynctasks.LoyaltyCardsTask;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.wrappers.LoyaltyCard;
import com.galtarel.android.wrappers.LoyaltyCompany;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyCardAddActivity extends ActionBarActivity {

    private Context mContext;
    private TextView mCardNumber;
    /**
     * Stays null until a scan returns; a non-null value both goes to the add request and marks the
     * card as auto-scanned in analytics.
     */
    private String mCardNumberFormat;
    /**
     * Holds the companies without the prompt row, so a spinner position p maps to index p - 1
     * here.
     */
    private List<LoyaltyCompany> mLoyaltyCompanies;

    public static final int REQUEST_FOR_NEW_CARD = 1012;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_galtaRel);
        setContentView(R.layout.loyalty_card_add_activity);

        setTitle("Aggiungi carta fedelt\u00e0");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Kept so the anonymous callbacks and adapter can reach this activity as a Context.
        mContext = this;

        mCardNumber = (TextView)findViewById(R.id.card_number);
        Button addCard = (Button)findViewById(R.id.add_card);
        Button addCardAuto = (Button)findViewById(R.id.add_card_auto);
        final Spinner companiesSpinner = (Spinner)findViewById(R.id.spinner);

        LoyaltyCardsTask task = new LoyaltyCardsTask(this, new LoyaltyCardsTask.LoyaltyCardsCompaniesListCallback() {
            @Override
            public void onComplete(List<LoyaltyCompany> loyaltyCompanies) {

                mLoyaltyCompanies = loyaltyCompanies;

                List<LoyaltyCompany> companies = new ArrayList<>();
                // A blank LoyaltyCompany at index 0 acts as the prompt row; its null fields make
                // the adapter show the "Seleziona" text. With 3 companies the spinner has 4 rows.
                companies.add(new LoyaltyCompany());
                for (LoyaltyCompany lc : loyaltyCompanies)
                    companies.add(lc);

                LoyaltyCompaniesAdapter adapter = new LoyaltyCompaniesAdapter(mContext, R.layout.loyalty_company_add_row, companies);
                companiesSpinner.setAdapter(adapter);

                // The content is revealed only on success; onError is empty, so on failure the
                // progress container stays visible.
                findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
                findViewById(R.id.content).setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {

            }
        });

        task.execute();

        // Set up click listeners for all the buttons
        addCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DebugUtility.showLog("number valid");
                // Requires at least 4 characters in the number field, typed or scanned.
                if (mCardNumber.length() > 3) {
                    DebugUtility.showLog("number valid");
                    // Position 0 is the prompt row, so it means no company was chosen.
                    if (companiesSpinner.getSelectedItemPosition() != 0) {
                        // For example, spinner position 2 selects mLoyaltyCompanies.get(1).
                        final LoyaltyCompany company = mLoyaltyCompanies.get(companiesSpinner.getSelectedItemPosition() - 1);

                        LoyaltyCardsTask task = new LoyaltyCardsTask(mContext, new LoyaltyCardsTask.LoyaltyCardsAddCallback() {
                            @Override
                            public void onComplete(LoyaltyCard card) {
                                //tutto ok
                                setResult(RESULT_OK);
                                finish();

                                Toast.makeText(mContext, LoyaltyCardAddActivity.this.getString(R.string.loyalty_cards_added), Toast.LENGTH_LONG).show();

                                // A card counts as auto-scanned when a scan result format was
                                // stored, even if the number was edited afterwards.
                                boolean autoScan = mCardNumberFormat != null;
                                GAnalytics.trackLoyaltyCardAdded(mContext, company.getExtId(), company.getName(), autoScan);
                            }

                            @Override
                            public void onError() {

                            }
                        });

                        // Arguments are company id, card number and scan format, the format being
                        // null for typed numbers.
                        task.execute(company.getId(), mCardNumber.getText().toString(), mCardNumberFormat);
                    } else {
                        Toast.makeText(LoyaltyCardAddActivity.this, LoyaltyCardAddActivity.this.getString(R.string.loyalty_cards_no_company), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoyaltyCardAddActivity.this, LoyaltyCardAddActivity.this.getString(R.string.loyalty_cards_no_number), Toast.LENGTH_SHORT).show();
                }
            }
        });

        addCardAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                IntentIntegrator ii = new IntentIntegrator(LoyaltyCardAddActivity.this);
                // Starts the ZXing scanner; its result comes back through onActivityResult.
                ii.initiateScan();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button closes the screen, but true is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Every result is treated as a scan, whatever its request code; a result with null
            // data throws here and is caught, leaving the number and format unchanged.
            String contents = data.getStringExtra("SCAN_RESULT");
            String format = data.getStringExtra("SCAN_RESULT_FORMAT");
            mCardNumber.setText(contents);
            mCardNumberFormat = format;

            DebugUtility.showLog("---> "+ requestCode + " ---> "+ resultCode + " --->" + contents + " ---->" + format);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GAnalytics.onStart(this,"LoyaltyCardsAdd");
    }

    @Override
    protected void onStop() {
        super.onStop();
        GAnalytics.onStop(this);
    }


    /**
     * Renders each company as a row with card name, company name and card image, used both for the
     * spinner's closed view and for its dropdown.
     */
    class LoyaltyCompaniesAdapter extends ArrayAdapter<LoyaltyCompany> {

        private List<LoyaltyCompany> mItems;

        public LoyaltyCompaniesAdapter(Context context, int textViewResourceId, List<LoyaltyCompany> objects) {
            super(context, textViewResourceId, objects);
            mItems = objects;

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown reuses the same row layout as the closed spinner.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View row = inflater.inflate(R.layout.loyalty_company_add_row, parent, false);

            LoyaltyCompany card = mItems.get(position);
            try {
                //CARD NAME
                if(card.getCardName()!=null)
                    ((TextView)row.findViewById(R.id.card_name)).setText(""+card.getCardName());
                else
                    ((TextView)row.findViewById(R.id.card_name)).setText("Seleziona una carta fedelt\u00e0");

                //COMPANY NAME
                if(card.getName()!=null)
                    ((TextView)row.findViewById(R.id.card_company_name)).setText(""+card.getName());
                else
                    row.findViewById(R.id.card_company_name).setVisibility(View.GONE);

                //CARD IMAGE
                if(card.getCardImageUrl()!=null) {
                    // The card image is loaded by the shared ImageLoader instance into the row's
                    // image view.
                    ImageLoader.getInstance().displayImage(card.getCardImageUrl(), (ImageView) row.findViewById(R.id.selected_card_image));
                }
                else
                    row.findViewById(R.id.selected_card_image).setVisibility(View.GONE);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return row;
        }
    }
}
