/*
 * Shows a prompt for leaving narration recording and reports the choice through
 * ExitPromptListener. The listener is attached and the prompt shown in one call to setListener.
 * The listener is cleared on dismissal, so later selections are ignored.
 */
package app.media4;

import android.content.res.Resources;

import app.res.StringResIds;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.ui.viewcontroller.Prompt.Choice;

import java.util.ArrayList;
import java.util.List;

public class NarrationExitPrompt extends ChoicePrompt
{
	public interface ExitPromptListener
	{
		public void handleExitNarrationRecordingPromptSelection(int result);
	}

	private boolean includeSaveOption;
	private ExitPromptListener exitListener;

	public NarrationExitPrompt(boolean includeSaveOption)
	{
		super();
		this.includeSaveOption = includeSaveOption;
	}

	@Override
	protected void onDismissed()
	{
		this.exitListener = null;
	}
	
	@Override
	protected void onChoiceSelected(int index, boolean isNewNarrationButtonPressed)
	{
		if (exitListener != null) {
			// Reports 2 when the new-narration button was pressed. Otherwise it reports the index
			// it was given.
			exitListener.handleExitNarrationRecordingPromptSelection(isNewNarrationButtonPressed? 2 : index);
		}
	}


	@Override
	protected List<Choice> getChoices()
	{
		// When includeSaveOption is set, "exit with save" (id 1) is added before "exit without
		// save" (id 0). Otherwise only the second choice is offered.
		List<Choice> choices = new ArrayList<Choice>(3);
		{ // scope
			Resources res = AppState.getInstance().getResources();

			if (this.includeSaveOption)
			{
				Choice withSave = new Choice(res.getString(StringResIds.exitWithSave), false);
				withSave.setId(1);
				choices.add(withSave);
			}
			Choice withoutSave = new Choice(res.getString(StringResIds.exitWithoutSave), false);
			withoutSave.setId(0);
			choices.add(withoutSave);
		}
		return choices;
	}

	@Override
	protected String getTitle() {
		return AppState.getInstance().getResources().getString(StringResIds.exitPromptTitle);
	}

    public void setListener(ExitPromptListener listener) {
        this.exitListener = listener;
         
        // The prompt is shown here, so the listener must be given before any choice can be
        // reported.
        show();
    }


}
