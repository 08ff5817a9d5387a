/*
 * Runs a 20-position memory (pairs) game built from 10 distinct cards: nine fixed pictures with
 * captions plus one card picked from stored user thumbnails or built-in images. onCreate builds
 * the cards, shuffles two copies of each card index into cardIds, and binds each position's view
 * so that disabling a view turns it face up. onCardClicked drives play: the first click of a pair
 * is remembered in selectedCard, the second either keeps both faces up on a match or flips both
 * back after a short delay. When every view is disabled the game ends and a score dialog built
 * from the move count closes the activity.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AndroidMemoryScreen extends Activity {

    /**
     * Number of pair attempts, incremented once on each second click; the final score is computed
     * from it.
     */
    private int moves = 0;

    /**
     * Card index (0 to 9) lying behind each of the 20 board positions, filled by assignCardPairs
     * so each index appears exactly twice.
     */
    private int[] cardIds = new int[20];
    private ImageView[] cardViews;
    /**
     * First card of the pair being turned, or null when no pair is in progress.
     */
    private ImageView selectedCard;

    private ImageView infoImage;
    private View infoPanel;
    private TextView infoText;

    /**
     * The 10 distinct cards, indexed by the values stored in cardIds and in each view's tag.
     */
    private AndroidMemoryScreen.MemoryCard[] cards;

    /**
     * The class keeping track of a single card.
     */
    public class MemoryCard {

        /**
         * Caption shown in the info panel; a card without one never opens the panel when matched.
         */
        private String label = null;

        private Drawable cardImage = null;

        /**
         * Picture for the info panel; null means the panel is not shown for this card.
         */
        private Drawable infoImage = null;

        public MemoryCard(int imgResId) {
            this(imgResId, null);
        }

        public String getLabel() {
            return label;
        }

        public Drawable getInfoImage() {
            return infoImage;
        }

        public Drawable getCardImage() {
            return cardImage;
        }

        public boolean hasLabel() {
            return label != null;
        }

        public MemoryCard(int imgResId, String label) {
            this.label = label;
            // Cards with a caption get a second drawable from the same resource for the info
            // panel, and mutate() gives the card face its own state so changes to one do not leak
            // into the other.
            cardImage = getResources().getDrawable(imgResId);
            if (hasLabel()) {
                cardImage.mutate();
                infoImage = getResources().getDrawable(imgResId);
            }
        }

        /**
         * Builds a card from a content URI; if opening or decoding fails the error is logged and
         * the card image stays null.
         */
        public MemoryCard(String imgSource, String previewImgSource) {
            this.label = null;
            InputStream thumbStream = null;
            try {
                thumbStream = getContentResolver().openInputStream(Uri.parse(imgSource));
                cardImage = Drawable.createFromStream(thumbStream, imgSource);
            } catch (Exception e) {
                Logger.info("AndroidMemoryScreen", "Issue loading user thumbnails");
            } finally {
                if (thumbStream != null) {
                    try {
                        thumbStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // The panel image is the card image itself, and only when a non-empty preview path was
            // given and loading succeeded.
            if (StringUtils.isNotNullNorEmpty(previewImgSource) && cardImage != null) {
                cardImage.mutate();
                infoImage = cardImage;
            }
        }

        
    }

    /**
     * Shuffles the card pairs into the card positions.
     */
    private void assignCardPairs() {
        List<Integer> fullPossibleCardSet = new ArrayList<Integer>();
        
        // First we create two entries for each card index
        int i = 0;
        Integer cardIndex = 0;
        // Adds indexes two at a time until 20 entries exist, giving pairs 0 through 9.
        while (fullPossibleCardSet.size() < 20) {
            fullPossibleCardSet.add(cardIndex);
            fullPossibleCardSet.add(cardIndex);
            cardIndex = cardIndex.intValue() + 1;
        }
        
        // then we pick them at random
        for (; i < 20; i++) {
            // Picks a random position among the entries left and removes it, so each index is used
            // exactly twice; e.g. with 20 entries and a random value of 0.43, 8.6 rounds up to 9
            // and position 8 is taken.
            int mValue = (int)Math.ceil((Math.random()*fullPossibleCardSet.size())) - 1;
            cardIds[i] = fullPossibleCardSet.get(mValue);
            fullPossibleCardSet.remove(mValue);
        }
    }

    /**
     * Dismissing the panel is where the end-of-game check happens for matched cards that opened
     * it.
     */
    public void hideInfoPanel() {
        infoPanel.setVisibility(View.GONE);
        checkGameOver();
    }

    /**
     * A disabled view is one that is face up, so the game is over only when all 20 views are
     * disabled.
     */
    private void checkGameOver() {
        // Check if the game is over
        boolean gameOver = true;
        for (ImageView c : cardViews) {
            if (c.isEnabled()) {
                gameOver = false;
                break;
            }
        }

        if (gameOver) {
            // Dialog 11 shows the score and closes the activity.
            showDialog(11);
        }
    }

    /**
     * Shows the panel only when the card has a panel image; the caption line is hidden if the
     * label is empty.
     */
    private void showCardInfo(Integer cardImgId) {
        AndroidMemoryScreen.MemoryCard clickedCard = cards[cardImgId.intValue()];
        if (clickedCard.getInfoImage() != null) {
            infoImage.setImageDrawable(clickedCard.getInfoImage());
            if (StringUtils.isNotNullNorEmpty(clickedCard.getLabel())) {
                infoText.setText(clickedCard.getLabel());
                showInfoPanel(true);
            } else {
                showInfoPanel(false);
            }
        }
    }

    public void showInfoPanel(boolean showText) {
        infoPanel.setVisibility(View.VISIBLE);
        if (showText) {
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }
    }

    /**
     * Disabling a view shows its face through the state list drawable set in bindCard, so
     * disabling is how a card is turned over.
     */
    private void onCardClicked(ImageView card) {
        // This first task simply removes the card so it's not clicked again immediately
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the calling thread inside execute(), so the card is already
                // disabled before the pair logic below runs.
                card.setEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                return null;
            }
        }.execute();
        if (selectedCard == null) {
            // No card selected yet, just continue the selection
            selectedCard = card;
        } else {
            // Something was already selected, we check the current card
            // against the selected card, in order to see if they match
            moves++;
            // Tags hold card indexes, so equal tags mean the two positions show the same card.
            if (selectedCard.getTag().equals(card.getTag())) {
                // The cards match, so we just keep them removed and check if
                // the game is over
                selectedCard = null;

                // Check if we need to show the info alert
                Integer cardImgId = (Integer) card.getTag();
                // Both matched views stay disabled, keeping them face up and out of play.
                AndroidMemoryScreen.MemoryCard clickedCard = cards[cardImgId.intValue()];
                if (clickedCard.hasLabel()) {
                    // Hiding the info panel checks if the game is over.
                    showCardInfo(cardImgId);
                } else {
                    // Without a caption there is no panel to dismiss, so the end-of-game check
                    // runs right away.
                    checkGameOver();
                }
            } else {
                // The cards don't match, but we should still show the selected
                // cards for a short while
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        // Blocks clicks on every position while the unmatched pair is on show, so
                        // a third card cannot be turned meanwhile.
                        for (ImageView v : cardViews) {
                            if (v != null) {
                                v.setClickable(false);
                            }
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            // Keeps the two mismatched faces visible for 750 ms off the UI thread.
                            Thread.sleep(750);
                        } catch (InterruptedException e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        for (ImageView view : cardViews) {
                            if (view != null) {
                                view.setClickable(true);
                            }
                        }
                        // Re-enabling both views turns them face down again; selectedCard is
                        // cleared only after it has been used here.
                        selectedCard.setEnabled(true);
                        card.setEnabled(true);
                        selectedCard = null;
                    }

                }.execute();
            }
        }
    }

    /**
     * Loads user photos for usage in the game.
     *
     * @return a list of MemoryCards
     */
    private List<AndroidMemoryScreen.MemoryCard> loadUserPictures() {
        List<AndroidMemoryScreen.MemoryCard> filteredCardList = new ArrayList<AndroidMemoryScreen.MemoryCard>();

        // Reads up to 5 thumbnails of stored items, newest first, from the metadata table of
        // source 2048.
        AppInitializer appHolder = AppInitializer.getInstanceCompat(getApplicationContext());

        Table localTable = appHolder.getPluginManager().getSourceById(2048)
                .getMetadataTable();
        
        FilterCriteria filter = null;
        StorageRecord localItem = null;

        RecordCursor tableItems = null;
        
        String filePath = null;
        String previewPath = null;

        try {
            localTable.open();

            filter = localTable.newCriteria();
            // Keeps only rows whose "deleted" column matches 0.
            filter.addCondition(localTable.getColumnIndex("deleted"), true, 0, Long
                    .valueOf(0));

            // Newest first.
            filter.setSortColumn("creation_date DESC");
            tableItems = localTable.select(filter);

            // Only up to 5 user cards are taken
            while (filteredCardList.size() < 5 && tableItems.hasMoreElements()) {
                localItem = tableItems.nextElement();

                filePath = localItem.getStringField(localTable.getColumnIndex(
                        "thumbnail_path"));

                previewPath = localItem.getStringField(localTable.getColumnIndex(
                        "preview_path"));
                
                // Rows without a thumbnail path are skipped and do not count toward the limit of
                // 5.
                if (StringUtils.isNotNullNorEmpty(filePath)) {
                    filteredCardList.add(new AndroidMemoryScreen.MemoryCard(filePath, previewPath));
                }
            }
        } catch (Throwable t) {
            // Any failure is logged and the cards collected so far are still returned, possibly
            // none.
            Logger.error("AndroidMemoryScreen", "Unable to pick user pictures",
                    t);
        } finally {
            // The table and the cursor are each closed in the finally block whether reading
            // succeeded or not.
            try {
                if (localTable != null) {
                    localTable.close();
                }
            } catch (Throwable t) {
            }
            if (tableItems != null) {
                tableItems.close();
            }
        }
        return filteredCardList;
    }

    /**
     * Method for binding the UI view with the corresponding game card.
     * Also, sets the correct imageDrawables
     */
    private void bindCard(int cardIndex, int resId) {
        // Stores the view for the game-over check and tags it with the card index behind this
        // position.
        ImageView view = (ImageView) findViewById(resId);
        cardViews[cardIndex] = view;
        // we tag the view so we know which card is lying behind
        view.setTag(Integer.valueOf(cardIds[cardIndex]));
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCardClicked((ImageView) v);
            }
        });

        StateListDrawable states = new StateListDrawable();
        // A disabled view shows the card face and any other state shows the plain back; the empty
        // state set matches everything, so it must be added last or it would hide the face.
        states.addState(new int[] { -android.R.attr.state_enabled },
                cards[cardIds[cardIndex]].getCardImage());
        states.addState(new int[] {}, getResources().getDrawable(
                R.drawable.square_accent));

        view.setImageDrawable(states);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open info panel, which also runs the game-over check, before
        // leaving the screen.
        if (infoPanel.getVisibility() == View.VISIBLE) {
            hideInfoPanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actmemory);

        // Easter Egg stuff
        List<AndroidMemoryScreen.MemoryCard> userCards = null;

        infoPanel = findViewById(R.id.memory_layinfopanel);
        infoPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideInfoPanel();
            }
        });
        infoImage = (ImageView) findViewById(R.id.memory_imginfopanel);
        infoText = (TextView) findViewById(R.id.memory_txtinfopanel);

        // Nine fixed cards with captions fill indexes 0 to 8; index 9 comes from the list built
        // below.
        cards = new MemoryCard[10];
        cards[0] = new AndroidMemoryScreen.MemoryCard(
                R.drawable.memory_cardimg01, "Anna Bianchi");
        cards[1] = new AndroidMemoryScreen.MemoryCard(
                R.drawable.memory_cardimg02, "Luca Verdi");
        cards[2] = new AndroidMemoryScreen.MemoryCard(
                R.drawable.memory_cardimg03, "Sara Neri");
        cards[3] = new AndroidMemoryScreen.MemoryCard(
                R.drawable.memory_cardimg04, "Paolo Russo");
        cards[4] = new AndroidMemoryScreen.MemoryCard(
                R.drawable.memory_cardimg05, "Giulia Conti");
        cards[5] = new AndroidMemoryScreen.MemoryCard(
                R.drawable.memory_cardimg06, "Dario Ferri");
        cards[6] = new AndroidMemoryScreen.MemoryCard(
                R.drawable.memory_cardimg07,
                "Elena Galli");
        cards[7] = new AndroidMemoryScreen.MemoryCard(
                R.drawable.memory_cardimg08, "Tommaso Villa");
        cards[8] = new AndroidMemoryScreen.MemoryCard(
                R.drawable.memory_cardimg09,
                "Chiara Serra");

        // Four built-in images are appended after the user pictures, so the list always has at
        // least four entries.
        userCards = loadUserPictures();

        // Add some "cheat" cards
        userCards.add(new AndroidMemoryScreen.MemoryCard(R.drawable.memory_egg));
        userCards.add(new AndroidMemoryScreen.MemoryCard(R.drawable.common_imgapplogo));
        userCards.add(new AndroidMemoryScreen.MemoryCard(R.drawable.common_imgwarning));
        userCards.add(new AndroidMemoryScreen.MemoryCard(R.drawable.common_imgcompleted));

        // Index 3 picks the fourth user picture when at least four were loaded; with no user
        // pictures it is the fourth built-in image, and with two user pictures it is the second
        // built-in image.
        cards[9] = userCards.get(3);

        // Shuffling must come before binding because bindCard reads cardIds to tag each view and
        // choose its face.
        assignCardPairs();
        // Two positions per distinct card, 20 in all, matching the 20 bindCard calls below.
        cardViews = new ImageView[cards.length*2];
        bindCard(0, R.id.memory_card01);
        bindCard(1, R.id.memory_card02);
        bindCard(2, R.id.memory_card03);
        bindCard(3, R.id.memory_card04);
        bindCard(4, R.id.memory_card05);
        bindCard(5, R.id.memory_card06);
        bindCard(6, R.id.memory_card07);
        bindCard(7, R.id.memory_card08);
        bindCard(8, R.id.memory_card09);
        bindCard(9, R.id.memory_card10);
        bindCard(10, R.id.memory_card11);
        bindCard(11, R.id.memory_card12);
        bindCard(12, R.id.memory_card13);
        bindCard(13, R.id.memory_card14);
        bindCard(14, R.id.memory_card15);
        bindCard(15, R.id.memory_card16);
        bindCard(16, R.id.memory_card17);
        bindCard(17, R.id.memory_card18);
        bindCard(18, R.id.memory_card19);
        bindCard(19, R.id.memory_card20);
        selectedCard = null;
        // The intro dialog and move reset happen only on a fresh start, not when the activity is
        // recreated with saved state.
        if (savedInstanceState == null) {
            showDialog(10);
            moves = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        String message;
        DialogInterface.OnClickListener buttonClickListener = null;
        // Dialog 10 introduces the game and its button only dismisses it; dialog 11 reports the
        // score.
        switch (id) {
            case 10:
                message = "Know the Team!";
                buttonClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                break;
            case 11:
                // Ten pairs need at least 10 moves, so a perfect game scores 1000 / 10 = 100, and
                // 20 moves give 50.
                message = "Your score: "
                        + Math.round(1000.0f / moves)
                        + "%";
                buttonClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                break;
            default:
                return super.onCreateDialog(id);
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        // Both dialogs are non-cancelable, so only the OK button dismisses them.
        ab.setTitle("Easter Egg").setMessage(message).setPositiveButton("OK",
                buttonClickListener).setCancelable(false).setIcon(
                R.drawable.memory_egg);
        return ab.create();
    }

}
