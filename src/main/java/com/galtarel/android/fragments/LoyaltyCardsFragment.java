/*
 * Shows the user's loyalty cards in a list, displays a tapped card's barcode in an overlay, and
 * deletes cards through a selection mode opened by a long press. onCreateView builds the views,
 * then onActivityCreated starts the first load, so loadCards can rely on mView and mListView being
 * set. mCards is shared by the adapter, the click handlers and ActionModeCallback, and a non-null
 * mActionMode is what marks selection mode. When the add-card screen returns RESULT_OK, the list
 * is fetched again.
 */
package com.galtarel.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.galtarel.android.activities.LoyaltyCardAddActivity;
import com.galtarel.android.adapters.LoyaltyCardsAdapter;
import com.galtarel.android.asynctasks.LoyaltyCardsTask;
import com.galtarel.android.dialogs.InfoDialog;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.DpPxConversion;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.wrappers.LoyaltyCard;
import com.galtarel.android.wrappers.MessageWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyCardsFragment extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Passed to startActivityForResult and matched in onActivityResult, so it only needs to be
     * distinct among this fragment's requests.
     */
    private static final int REQUEST_ADD_CARD = 1012;

    LoyaltyCardsAdapter adapter;
    /**
     * Null until the first successful load. After that, the adapter holds this same object, so
     * later loads refill it in place instead of replacing it.
     */
    List<LoyaltyCard> mCards;

    private View mView;
    private ListView mListView;
    /**
     * Set in onCreateActionMode and cleared when the mode ends. onItemClick reads it to choose
     * between selecting a card and showing its barcode.
     */
    private ActionMode mActionMode;

    private Integer mSelectedItem = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views that loadCards shows and hides already exist.
        loadCards();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.loyalty_cards_fragment, container, false);

        mListView = (ListView) mView.findViewById(R.id.listView);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);

        return mView;
    }

    private void loadCards() {

        // The list stays hidden and the spinner stays up until the task calls back. onError hides
        // only the spinner, so after a failed load the list stays invisible.
        mView.findViewById(R.id.listView).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.progressBarContainer).setVisibility(View.VISIBLE);

        LoyaltyCardsTask loyaltyTask = new LoyaltyCardsTask(getActivity(), new LoyaltyCardsTask.LoyaltyCardsLoaderCallback() {
            @Override
            public void onComplete(List<LoyaltyCard> cards) {
                // The first load binds the adapter to the returned list. Later loads refill that
                // same list object in place, because the adapter keeps a reference to it and would
                // not see a newly assigned mCards. The adapter is set again because the list view
                // may have been recreated since.
                if (adapter == null) {
                    mCards = cards;
                    adapter = new LoyaltyCardsAdapter(getActivity(), R.layout.loyalty_card_row, mCards);
                    mListView.setAdapter(adapter);
                } else {
                    mCards.clear();
                    mCards.addAll(cards);
                    mListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                mView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
                mView.findViewById(R.id.listView).setVisibility(View.VISIBLE);
                // The empty view is attached only once loading ends, so the empty-state layout
                // never shows while the spinner is visible.
                LinearLayout empty = (LinearLayout) mView.findViewById(R.id.empty_list_item);
                mListView.setEmptyView(empty);
            }

            @Override
            public void onError() {
                mView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
            }
        });
        loyaltyTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAnalytics.onStart(getActivity(), "LoyaltyCards");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAnalytics.onStop(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_loyalty_cards, menu);
        // SRC_ATOP keeps the icon's shape (its alpha) and replaces its colour with white.
        menu.findItem(R.id.add_card).getIcon().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is not checked, so any menu item routed to this fragment opens the add-card
        // screen. Its result arrives in onActivityResult.
        Intent addCard = new Intent(getActivity(), LoyaltyCardAddActivity.class);
        startActivityForResult(addCard, REQUEST_ADD_CARD);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // In selection mode a tap only sets the card's flag and never clears it. invalidate makes
        // the mode run onPrepareActionMode again.
        if (mActionMode != null) {
            mCards.get(i).setSelected(true);
            adapter.notifyDataSetChanged();
            mActionMode.invalidate();
        } else {
        /*
         * Show full card
         */
            try {
                LoyaltyCard card = mCards.get(i);
                // A card with no stored format can't be encoded, so the user gets the info dialog
                // instead of the overlay.
                if (card.getCardNumberFormat() == null) {
                    InfoDialog infoDialog = new InfoDialog();
                    Bundle b = new Bundle();
                    b.putString("message", getString(R.string.loyalty_cards_no_format));
                    infoDialog.setArguments(b);
                    infoDialog.show(getActivity().getSupportFragmentManager(), "InfoDialog");
                } else {
                    ImageView barcode = (ImageView) mView.findViewById(R.id.barcode);
                    barcode.setImageBitmap(generateBarCode(card));
                    ((TextView) mView.findViewById(R.id.selected_company_name)).setText(card.getLoyaltyCompany().getName());
                    ((TextView) mView.findViewById(R.id.selected_card_number)).setText(card.getCardNumber());

                    DebugUtility.showLog(card.getLoyaltyCompany().getCardImageUrl());
                    ImageLoader.getInstance().displayImage(card.getLoyaltyCompany().getCardImageUrl(), (ImageView) mView.findViewById(R.id.selected_card_image));

                    mView.findViewById(R.id.barcode_container).setVisibility(View.VISIBLE);
                    // Disabling the list while the overlay is up keeps taps from reaching the rows
                    // beneath it. The close button below enables it again.
                    mListView.setEnabled(false);
                    // The listener is set again on each display and replaces the previous one, so
                    // only one close handler is ever attached.
                    mView.findViewById(R.id.close_barcode).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mView.findViewById(R.id.barcode_container).setVisibility(View.GONE);
                            mListView.setEnabled(true);
                        }
                    });

                    GAnalytics.trackLoyaltyCardShow(getActivity(), card.getLoyaltyCompany().getExtId(), card.getLoyaltyCompany().getName());
                }
            } catch (Exception e) {
                // Any failure, including an unknown format name or a barcode that can't be
                // encoded, leaves the overlay hidden and shows the no-barcode message instead.
                e.printStackTrace();
                InfoDialog infoDialog = new InfoDialog();
                Bundle b = new Bundle();
                b.putString("message", getString(R.string.loyalty_cards_no_format));
                infoDialog.setArguments(b);
                infoDialog.show(getActivity().getSupportFragmentManager(), "InfoDialog");
            }
        }
    }

    /**
     * A long press only opens selection mode and does not mark the pressed card. Once
     * onCreateActionMode has set mActionMode, further long presses open nothing new.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        /*
         * Start action mode
         */
        if (mActionMode == null) {
            ((ActionBarActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
        }
        // Returning false leaves the long press unconsumed, so the list view's own handling still
        // runs after it.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list reloads only when the add screen reports success. A cancelled add leaves it as
        // it is.
        if (requestCode == REQUEST_ADD_CARD && resultCode == Activity.RESULT_OK) {
            loadCards();
        }
    }

    /**
     * Selection state lives on each LoyaltyCard (isSelected), so this callback finds selected
     * cards by scanning mCards instead of tracking positions.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        /**
         * Returns the ids of the selected cards in list order, or an empty list when none is
         * selected.
         */
        private List<Integer> getCheckedIds() {
            List<Integer> checked = new ArrayList<>();
            for (LoyaltyCard card : mCards) {
                if (card.isSelected()) {
                    checked.add(card.getId());
                }
            }
            return checked;
        }

        private void removeCard(int cardId) {
            for (LoyaltyCard card : mCards) {
                if (card.isEqualTo(cardId)) {
                    // Removing inside a for-each is only workable because the loop breaks at once,
                    // before the iterator would check for modification. Only the first card with a
                    // matching id is removed.
                    mCards.remove(card);
                    break;
                }
            }
        }

        /**
         * Returns the first card whose id matches, or null if no card in mCards has that id.
         */
        private LoyaltyCard getCard(int cardId) {
            LoyaltyCard card = null;
            for (LoyaltyCard c : mCards) {
                if (c.isEqualTo(cardId)) {
                    card = c;
                    break;
                }
            }
            return card;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<Integer> checked = getCheckedIds();
            DebugUtility.showLog(checked.toString());
            // There is one delete task per selected card. Each card leaves mCards as soon as its
            // task starts, not when the task reports back, and an error puts it back, unselected.
            for (int i = 0; i < checked.size(); i++) {
                // The card is looked up before removeCard takes it out of mCards, and the
                // callbacks below keep this reference for tracking or for putting it back.
                final LoyaltyCard card = getCard(checked.get(i));
                LoyaltyCardsTask task = new LoyaltyCardsTask(getActivity(), new LoyaltyCardsTask.LoyaltyCardsDeleteCallback() {
                    @Override
                    public void onComplete(MessageWrapper message) {
                        DebugUtility.showLog("Card removed " + message.toString());
                        GAnalytics.trackLoyaltyCardDeleted(getActivity(), card.getLoyaltyCompany().getExtId(), card.getLoyaltyCompany().getName());
                    }

                    @Override
                    public void onError() {
                        card.setSelected(false);
                        mCards.add(card);
                        adapter.notifyDataSetChanged();
                    }
                });
                task.execute(card.getId(), card.getExtId());
                removeCard(checked.get(i));
            }
            // One notify after the loop redraws the list once, without the removed cards.
            adapter.notifyDataSetChanged();

            mode.finish();
            // With mActionMode cleared, taps go back to opening barcodes.
            mActionMode = null;
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Setting mActionMode here, when the mode is created, is what switches onItemClick
            // into selection.
            mActionMode = mode;
            // This is the only item, and onActionItemClicked does not check which item was
            // pressed, so pressing it deletes the selected cards.
            menu.add(getString(R.string.delete));
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            DebugUtility.showLog("destroy");
            // Clears the flags on cards still in mCards, so the next selection mode starts with
            // nothing selected.
            if (mActionMode != null) {
                List<Integer> checked = getCheckedIds();
                for (int i = 0; i < checked.size(); i++) {
                    getCard(checked.get(i)).setSelected(false);
                }
                adapter.notifyDataSetChanged();
            }
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(getString(R.string.loyalty_cards_delete));
            // Returning false reports that the menu itself was not changed. Only the title is set.
            return false;
        }
    }

    /**
     * Throws IllegalArgumentException from valueOf when the stored format name is not a
     * BarcodeFormat constant, or a writer exception when the number can't be encoded in that
     * format. onItemClick catches both. The size is 300 by 40 dp, converted to pixels.
     */
    private Bitmap generateBarCode(LoyaltyCard card) throws Exception {
        MultiFormatWriter writer = new MultiFormatWriter();
        // The card number is encoded as it is, so a scanner reads the real number.
        String finaldata = card.getCardNumber();

        int width = (int) DpPxConversion.convertDpToPixel(300.0f, getActivity());
        int height = (int) DpPxConversion.convertDpToPixel(40.0f, getActivity());

        BitMatrix bm = writer.encode(finaldata, BarcodeFormat.valueOf(card.getCardNumberFormat()), width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // Each module that is set in the matrix becomes a black pixel, and every other
                // pixel is white, so the image has no transparency.
                bitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

}
