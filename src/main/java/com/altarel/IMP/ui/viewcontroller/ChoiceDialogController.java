/*
 * Builds and shows a modal choice dialog with an optional title, an HTML message with tappable
 * links, up to three buttons and an optional list of items that can show checkmarks or checkboxes.
 * Callers set the fields through the setters before the dialog is shown, and onCreateContentView
 * reads them to fill in or hide each view. Clicks are routed through onClick, which ends the
 * dialog with a code: 0, 1 or 2 for the positive, neutral or negative button, 1000 plus the index
 * for a single-choice item, and 3 for a followed link. DialogItem objects are shared by reference
 * and their checked flags are changed in place, so after dismissal they hold the selection. The
 * static helpers resolve string resources and build and show the controller on the UI thread.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.ui.application.AppState;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StyleIds;

import java.util.List;

/**
 * Also acts as the click listener for every visible button and every item row, and tells them
 * apart by identity or by the row's tag.
 */
public final class ChoiceDialogController extends ViewController implements View.OnClickListener
{
    // data
    private String _title;
    private String _message;
    
    // button labels: 0 = positive, 1 = neutral, 2 = negative
    private String[] _buttonLabels;
    
    /**
     * Held by reference, not copied. Item i is drawn as child i of _itemContainer, and
     * single-choice clicks depend on that index match.
     */
    private List<DialogItem> _items;
    private boolean _singleChoice;
    /**
     * Read only by single-choice clicks. It defaults to false, so tapping an item that is already
     * checked does nothing.
     */
    private boolean _allowDeselect;
    
    public static class DialogItem
    {
        private String _text;
        private Bitmap _icon;
        private String _detail;
        private boolean _checked;
        /**
         * A value of -1 means no limit. Only positive values are applied, and they fix the row's
         * text to exactly that many lines with an end ellipsis.
         */
        private int _maxLines;
        
        public DialogItem(int textId, boolean checked)
        {
            // Looks up the text in the application resources and passes no detail, which the other
            // constructor turns into an empty string.
            this(AppState.getInstance().getResources().getString(textId), null, checked);
        }
        
        public DialogItem(String text, String detail, boolean checked)
        {
            // Null text and detail become empty strings, so the view code can test length()
            // without a null check, and an empty value hides its TextView.
            _text = text != null ? text : "";
            _detail = detail != null ? detail : "";
            _checked = checked;
            _maxLines = -1;
        }
        
        public void setMaxLines(int maxLines)
        {
            _maxLines = maxLines;
        }
        
        public void setChecked(boolean checked)
        {
            _checked = checked;
        }
        
        public boolean isChecked()
        {
            return _checked;
        }
    }
    
    // views
    private TextView _positiveButton;
    private TextView _negativeButton;
    private TextView _neutralButton;
    private LinearLayout _itemContainer;
    /**
     * 0 shows a checkmark drawable only on checked items, and only if at least one item starts
     * checked. 3 hides all indicators. Any other value shows checkbox on or off drawables.
     */
    private int _checkMode;
    
    // construction
    public ChoiceDialogController()
    {
        _title = "";
        _message = "";
        
        _checkMode = 0;
        
        // An empty label means its button stays hidden, so a new controller shows no buttons until
        // a label is set.
        _buttonLabels = new String[3];
        
        for (int i = 0; i < _buttonLabels.length; i++)
            _buttonLabels[i] = "";
    }
    
    private int resolveDismissCode()
    {
        // The first non-empty label wins, in the order positive, neutral, negative. For example, a
        // dialog with only a neutral label gives 1.
        if (_buttonLabels[0].length() > 0)
            return 0;
        else if (_buttonLabels[1].length() > 0)
            return 1;
        else if (_buttonLabels[2].length() > 0)
            return 2;
        
        // With no buttons but some items, the result is 1000, the same code a single-choice pick
        // of the first item produces.
        if (_items != null && _items.size() > 0)
            return 1000;
        
        return 0;
    }
    
    // accessors/mutators
    public void setMessage(String message)
    {
        _message = (message != null ? message : "");
    }
    
    public void setButtonLabel(String label, int which)
    {
        // which must be 0, 1 or 2, or the array index throws ArrayIndexOutOfBoundsException. A
        // null label clears the button.
        _buttonLabels[which] = (label != null ? label : "");
    }
    
    public void setSingleChoice(boolean singleChoice)
    {
        _singleChoice = singleChoice;
    }
    
    public void setTitle(String title)
    {
        _title = (title != null ? title : "");
    }
    
    public void setItems(List<DialogItem> items)
    {
        _items = items;
    }
    
    public void setCheckMode(int checkMode)
    {
        _checkMode = checkMode;
    }
    
    // ViewController
    @Override
    public int getModalTheme()
    {
        return StyleIds.modalDialog;
    }
    
    /**
     * @see com.altarel.IMP.ui.viewcontroller.ViewController#onCreateContentView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, because the dialog framework adds the returned view itself.
        View contentView = inflater.inflate(LayoutIds.choiceDialog, container, false);
        
        // title
        View view = contentView.findViewById(ResourceIds.titleContainer);
        
        if (_title.length() > 0)
        {
            TextView textView = (TextView)contentView.findViewById(ResourceIds.title);
            textView.setText(_title);
        }
        else
        {
            view.setVisibility(View.GONE);
        }
        
        // message
        TextView messageView = (TextView)contentView.findViewById(ResourceIds.message);
        
        if (_message.length() > 0)
        {
            Spanned textSpan = null;
            
            // Html.fromHtml with FROM_HTML_MODE_LEGACY exists from API 24 on. Older releases use
            // the one-argument form, which is deprecated on newer ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                textSpan = Html.fromHtml(_message, Html.FROM_HTML_MODE_LEGACY);
            else
                textSpan = Html.fromHtml(_message);
            
            SpannableStringBuilder text = new SpannableStringBuilder(textSpan);
            // The URLSpan array is gathered before any changes, so swapping spans in the loop does
            // not affect what is iterated.
            URLSpan[] spans = text.getSpans(0, textSpan.length(), URLSpan.class);
            
            for (URLSpan span : spans)
                linkifySpan(text, span);
            
            messageView.setText(text);
            // Without LinkMovementMethod the TextView passes no taps to the ClickableSpans set up
            // in linkifySpan.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setVisibility(View.VISIBLE);
        }
        else
        {
            messageView.setVisibility(View.GONE);
        }
        
        // neutral button
        _neutralButton = (TextView)contentView.findViewById(ResourceIds.neutralButton);
        
        if (_buttonLabels[1].length() > 0)
        {
            _neutralButton.setVisibility(View.VISIBLE);
            _neutralButton.setText(_buttonLabels[1]);
            _neutralButton.setOnClickListener(this);
        }
        else
        {
            _neutralButton.setVisibility(View.GONE);
        }
        
        // negative button
        _negativeButton = (TextView)contentView.findViewById(ResourceIds.negativeButton);
        
        if (_buttonLabels[2].length() > 0)
        {
            _negativeButton.setVisibility(View.VISIBLE);
            _negativeButton.setText(_buttonLabels[2]);
            _negativeButton.setOnClickListener(this);
        }
        else
        {
            _negativeButton.setVisibility(View.GONE);
        }
        
        // positive button
        _positiveButton = (TextView)contentView.findViewById(ResourceIds.positiveButton);
        
        if (_buttonLabels[0].length() > 0)
        {
            _positiveButton.setVisibility(View.VISIBLE);
            _positiveButton.setText(_buttonLabels[0]);
            _positiveButton.setOnClickListener(this);
        }
        else
        {
            _positiveButton.setVisibility(View.GONE);
        }
        
        // item container
        _itemContainer = (LinearLayout)contentView.findViewById(ResourceIds.itemContainer);
        
        if (_items != null && _items.size() > 0)
        {
            // determine if checkmarks should be displayed
            boolean showCheckmark = false;
            
            // For example, with mode 0 and items [unchecked, checked], showCheckmark becomes true.
            // With mode 0 and all items unchecked it stays false. With mode 3 it stays false, and
            // with any other mode it is true.
            if (_checkMode != 3)
            {
                if (_checkMode == 0)
                {
                    // we need to determine if any of the items are checked to decide if we need to show checkmarks
                    for (DialogItem item : _items)
                    {
                        if (item.isChecked())
                        {
                            showCheckmark = true;
                            break;
                        }
                    }
                }
                else
                {
                    showCheckmark = true;
                }
            }
            
            // add item views
            for (DialogItem item : _items)
            {
                // The container is passed only to supply layout params. Attaching is left to
                // addView below, which keeps rows in list order.
                View itemView = inflater.inflate(LayoutIds.choiceDialogItem, _itemContainer, false);
                TextView textView = (TextView)itemView.findViewById(ResourceIds.title);
                TextView detailView = (TextView)itemView.findViewById(ResourceIds.detail);
                ImageView imageView = (ImageView)itemView.findViewById(ResourceIds.icon);
                
                // icon
                if (item._icon != null)
                {
                    imageView.setImageBitmap(item._icon);
                    imageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    imageView.setVisibility(View.GONE);
                }
                
                // text
                if (item._text.length() > 0)
                {
                    textView.setText(item._text);
                    
                    // setLines sets an exact height in lines, so a short text still takes up
                    // _maxLines lines.
                    if (item._maxLines > 0)
                    {
                        textView.setLines(item._maxLines);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
                else
                {
                    textView.setVisibility(View.GONE);
                }
                
                // detail
                if (item._detail.length() > 0)
                {
                    detailView.setText(item._detail);
                }
                else
                {
                    detailView.setVisibility(View.GONE);
                }
                
                // check
                if (!showCheckmark)
                {
                    // With no checkmarks, the indicator is hidden here and updateCheckIndicator is
                    // not called for this row.
                    ImageView checkView = (ImageView)itemView.findViewById(ResourceIds.checkIndicator);
                    checkView.setVisibility(View.GONE);
                }
                else
                {
                    updateCheckIndicator(itemView, item.isChecked());
                }
                
                itemView.setOnClickListener(this);
                // The tag is how onClick finds the DialogItem behind a tapped row.
                itemView.setTag(item);
                _itemContainer.addView(itemView);
            }
        }
        else
        {
            // An empty or null list hides the container completely.
            _itemContainer.setVisibility(View.GONE);
        }
        
        return contentView;
    }
    
    /**
     * @see com.altarel.IMP.ui.viewcontroller.ViewController#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // A tap outside the dialog closes it.
        dialog.setCanceledOnTouchOutside(true);
        
        // The listener runs once the dialog is shown, when the views have measured heights to
        // compare.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                View focusView = null;
                
                // The first item row takes focus first, then the neutral, negative and positive
                // buttons in that order. This differs from the positive-first order in
                // resolveDismissCode.
                if (_items != null && _items.size() > 0)
                    focusView = _itemContainer.getChildAt(0);
                else if (_neutralButton.getVisibility() == View.VISIBLE)
                    focusView = _neutralButton;
                else if (_negativeButton.getVisibility() == View.VISIBLE)
                    focusView = _negativeButton;
                else if (_positiveButton.getVisibility() == View.VISIBLE)
                    focusView = _positiveButton;
                
                if (focusView != null)
                    focusView.requestFocus();
                
                View contentView = getView();
                View topShadow = contentView.findViewById(ResourceIds.topShadow);
                View bottomShadow = contentView.findViewById(ResourceIds.bottomShadow);
                
                ScrollView scrollView = (ScrollView)contentView.findViewById(ResourceIds.scrollView);
                View scrollChild = contentView.findViewById(ResourceIds.scrollContent);
                
                // The visible height is the scroll view height minus its vertical padding, kept at
                // zero or more. For example, 500 minus 20 and 20 gives 460. Content 600 tall makes
                // the view scrollable, so both shadows show.
                int scrollingHeight = scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom();
                int scrollableHeight = Math.max(scrollingHeight, 0);
                boolean scrollable = (scrollableHeight < scrollChild.getHeight());
                
                // INVISIBLE keeps the space the shadows take up, so the layout does not move when
                // they toggle.
                topShadow.setVisibility(scrollable ? View.VISIBLE : View.INVISIBLE);
                bottomShadow.setVisibility(scrollable ? View.VISIBLE : View.INVISIBLE);
            }
        });
        
        return dialog;
    }
    
    // OnClickListener
    @Override
    public void onClick(View v)
    {
        // The button codes match the label indexes used by setButtonLabel.
        if (v == _neutralButton)
        {
            dismiss(1);
        }
        else if (v == _negativeButton)
        {
            dismiss(2);
        }
        else if (v == _positiveButton)
        {
            dismiss(0);
        }
        else if (v.getTag() instanceof DialogItem)
        {
            final DialogItem item = (DialogItem)v.getTag();
            
            // In single-choice mode a tap selects the item and closes the dialog. In
            // multiple-choice mode it only toggles the item.
            if (_singleChoice)
            {
                // do nothing if we are not allowing deselecting and this item is already selected
                if (!_allowDeselect && item.isChecked())
                {
                    return;
                }
                
                // uncheck all items
                int checkedIndex = 0;
                
                // Clears every item and its row indicator and records the tapped item's index. If
                // the tagged item is not found, checkedIndex stays 0.
                for (int i = 0; i < _items.size(); i++)
                {
                    DialogItem checkItem = _items.get(i);
                    
                    checkItem.setChecked(false);
                    
                    View itemView = _itemContainer.getChildAt(i);
                    updateCheckIndicator(itemView, false);
                    
                    if (checkItem == item)
                        checkedIndex = i;
                }
                
                // check clicked item
                item.setChecked(!item.isChecked());
                // The loop above has just cleared this item, so the toggle always leaves it
                // checked.
                updateCheckIndicator(v, item.isChecked());
                
                // dismiss dialog after brief delay
                final int dismissCode = checkedIndex + 1000;
                
                // The 250 ms delay lets the new indicator show before the dialog closes.
                v.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismiss(dismissCode);
                    }
                }, 250);
            }
            else
            {
                // multiple choice
                item.setChecked(!item.isChecked());
                // Nothing is dismissed here. The selection stays only in the items' checked flags
                // until a button closes the dialog.
                updateCheckIndicator(v, item.isChecked());
            }
        }
    }
    
    /**
     * @see com.altarel.IMP.ui.viewcontroller.ViewController#dismiss()
     */
    @Override
    public void dismiss()
    {
        // A dismiss without a code is reported as if the first labelled button had been pressed,
        // or as 1000 or 0 when there is none (see resolveDismissCode).
        int dismissCode = resolveDismissCode();
        
        // call super class dismiss
        dismiss(dismissCode);
    }
    
    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags.
     * Tapping it starts an ACTION_VIEW intent for the span's URL and then closes the dialog with
     * code 3.
     */
    protected void linkifySpan(SpannableStringBuilder s, final URLSpan span)
    {
        int start = s.getSpanStart(span);
        int end = s.getSpanEnd(span);
        int flags = s.getSpanFlags(span);
        
        ClickableSpan spanClone = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                try
                {
                    String url = span.getURL();
                    
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // startActivity throws ActivityNotFoundException when nothing can handle the
                    // URI. The catch below then leaves the dialog open, because dismiss(3) is
                    // never reached.
                    getActivity().startActivity(intent);
                    
                    dismiss(3);
                }
                catch (Exception e)
                {
                }
            }
        };
        
        // The new span is added before the old one is removed, using the start, end and flags read
        // while the old span was still present.
        s.setSpan(spanClone, start, end, flags);
        s.removeSpan(span);
    }
    
    private void updateCheckIndicator(View itemView, boolean checked)
    {
        // The indicator's background, not its image source, holds the drawable. A null drawable
        // clears it.
        ImageView checkView = (ImageView)itemView.findViewById(ResourceIds.checkIndicator);
        getResources();
        Drawable newDrawable = null;
        
        // In mode 0 an unchecked row gets a null drawable, so its checkmark disappears.
        if (_checkMode == 0)
        {
            if (checked)
                newDrawable = ContextCompat.getDrawable(getContext(), DrawableIds.checkmark);
        }
        else if (_checkMode == 3)
        {
            checkView.setVisibility(View.GONE);
        }
        else
        {
            if (checked)
                newDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.checkbox_on_background);
            else
                newDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.checkbox_off_background);
        }
        
        // Mode 3 has already hidden the view and has no drawable to set.
        if (_checkMode != 3)
        {
        	checkView.setBackground(newDrawable);
        }
    }
    
    // operations
    public static void showDialog(final String title, final String message, final String neutralTitle, final PresentationCompletionHandler pch)
    {
        // The dialog is built and shown on the UI thread through AppState, so this helper can be
        // called from any thread. It shows a single neutral button, which reports code 1.
        AppState.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ChoiceDialogController controller = new ChoiceDialogController();
                
                controller.setTitle(title);
                controller.setMessage(message);
                controller.setButtonLabel(neutralTitle, 1);
                controller.setCheckMode(2);
                
                controller.showModal(pch);
            }
        });
    }
    
    /**
     * Like showDialog, but it runs on the given activity. When that activity is a
     * FragmentActivity, its support fragment manager hosts the dialog.
     */
    public static void showDialogOnActivity(final Activity activity, final String title, final String message, final String neutralTitle, final PresentationCompletionHandler pch)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ChoiceDialogController controller = new ChoiceDialogController();
                
                controller.setTitle(title);
                controller.setMessage(message);
                controller.setButtonLabel(neutralTitle, 1);
                controller.setCheckMode(2);
                
                if (activity instanceof FragmentActivity)
                    controller.showModal(((FragmentActivity)activity).getSupportFragmentManager(), pch);
                else
                    controller.showModal(pch);
            }
        });
    }
    
    /**
     * The positive button reports 0 and the neutral button reports 1. With both set, a dismiss
     * without a code resolves to 0.
     */
    public static void showTwoButtonDialog(final String title, final String message, final String neutralTitle, final String positiveTitle, final PresentationCompletionHandler pch)
    {
        AppState.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ChoiceDialogController controller = new ChoiceDialogController();
                
                controller.setTitle(title);
                controller.setMessage(message);
                controller.setButtonLabel(positiveTitle, 0);
                controller.setButtonLabel(neutralTitle, 1);
                controller.setCheckMode(2);
                
                controller.showModal(pch);
            }
        });
    }
    
    /**
     * Mode 1 shows checkboxes. Single choice is never set here, so taps toggle items and the
     * dialog closes only through a button, a link or an outside tap.
     */
    public static void showItemsDialog(final String title, final String message, final String neutralTitle, final String positiveTitle, final List<DialogItem> items, final PresentationCompletionHandler pch)
    {
        AppState.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ChoiceDialogController controller = new ChoiceDialogController();
                
                controller.setTitle(title);
                controller.setMessage(message);
                controller.setButtonLabel(neutralTitle, 1);
                controller.setButtonLabel(positiveTitle, 0);
                controller.setItems(items);
                controller.setCheckMode(1);
                
                controller.showModal(pch);
            }
        });
    }
    
    /**
     * A resource id of 0 or below becomes null, which the setters turn into an empty title or
     * label and so a hidden view.
     */
    public static void showMessageDialogRes(int titleId, String message, int neutralResId, PresentationCompletionHandler pch)
    {
        Activity activity = AppState.getInstance().getActivity();
        String title = (titleId > 0 ? activity.getResources().getString(titleId) : null);
        String neutralTitle = (neutralResId > 0 ? activity.getResources().getString(neutralResId) : null);
        
        showDialog(title, message, neutralTitle, pch);
    }

    /**
     * Each id is resolved only when positive, then the work is handed to showItemsDialog.
     */
    public static void showItemsDialogRes(final int titleResId, final String message, final int neutralTitleResId, final int positiveTitleResId, final List<DialogItem> items, final PresentationCompletionHandler pch)
    {                
        Activity activity = AppState.getInstance().getActivity();
        String title = null;
        String neutralTitle = null;
        String positiveTitle = null;
        
        if (titleResId > 0)
            title = activity.getResources().getString(titleResId);
        
        if (neutralTitleResId > 0) 
            neutralTitle = activity.getResources().getString(neutralTitleResId);
        
        if (positiveTitleResId > 0) 
            positiveTitle = activity.getResources().getString(positiveTitleResId);
        
        showItemsDialog(title, message, neutralTitle, positiveTitle, items, pch);
    }
    
    /** The same dialog with its texts given as string resources. */
    public static void showDialog(final int titleId, final int messageResId, final int neutralTitleResId, final PresentationCompletionHandler pch)
    {
        // Resolves the three ids through showDialogByRes before the string-based showDialog runs.
        showDialogByRes(titleId, messageResId, neutralTitleResId, pch);
    }

    public static void showDialogByRes(final int titleId, final int messageResId, final int neutralTitleResId, final PresentationCompletionHandler pch)
    {
        // The lookups use the current activity from AppState, so that activity must be available
        // on the calling thread.
        Activity activity = AppState.getInstance().getActivity();
        String title = (titleId > 0 ? activity.getResources().getString(titleId) : null);
        String message = (messageResId > 0 ? activity.getResources().getString(messageResId) : null);
        String neutralTitle = (neutralTitleResId > 0 ? activity.getResources().getString(neutralTitleResId) : null);
        
        showDialog(title, message, neutralTitle, pch);
    }

    /**
     * title must be a valid resource id, because it is looked up without the positive check the
     * button ids get, and getString throws for an unknown id.
     */
    public static void showTwoButtonDialogRes(final int title, final String message, final int neutralResId, final int positiveResId, final PresentationCompletionHandler pch)
    {    
        Activity activity = AppState.getInstance().getActivity();
        String neutralTitle = (neutralResId > 0 ? activity.getResources().getString(neutralResId) : null);
        String positiveTitle = (positiveResId > 0 ? activity.getResources().getString(positiveResId) : null);
        
        showTwoButtonDialog(activity.getResources().getString(title), message, neutralTitle, positiveTitle, pch);
    }

    /**
     * Only the message id is resolved here. The remaining ids are resolved in showItemsDialogRes.
     */
    public static void showItemsDialogWithTitleRes(final int titleResId, final int messageResId, final int neutralTitleResId, final int positiveTitleResId, final List<DialogItem> items, final PresentationCompletionHandler pch)
    {
        Activity activity = AppState.getInstance().getActivity();
        String message = (messageResId > 0 ? activity.getResources().getString(messageResId) : null);
        
        showItemsDialogRes(titleResId, message, neutralTitleResId, positiveTitleResId, items, pch);
    }
}
