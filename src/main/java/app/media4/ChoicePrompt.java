package app.media4;

import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.List;

/**
 * Subclasses supply the title, the choices and an optional message. show() presents them modally
 * and reports the outcome through the callbacks.
 */
public abstract class ChoicePrompt {

	protected abstract void onDismissed();

	/**
	 * Called when a selection is made. If cancelled, then the user cancelled the dialog and the selected
	 * 		id is -1.
	 * @param selectedId	the value of the chosen choice
	 * @param cancelled		whether no choice was made
	 */
	protected abstract void onChoiceSelected(int selectedId, boolean cancelled);

	protected abstract List<Prompt.Choice> getChoices();
	protected abstract String getTitle();
	/**
	 * By default no message is set. Override this to add one.
	 */
	protected String getMessage() {
		return null;
	}

	private Prompt buildPrompt() {
		Prompt prompt = new Prompt();
		prompt.setTitle(getTitle());
		prompt.setMessage(getMessage());
		for (Prompt.Choice choice : getChoices()) {
			prompt.addChoice(choice);
		}
		return prompt;
	}

	protected void show() {
		final Prompt prompt = buildPrompt();
		prompt.showModal(new ViewController.PresentationCompletionHandler() {
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
				Prompt.Choice choice = prompt.getSelectedChoice();
				// Having no selected choice is reported as a cancel with id -1.
				if (choice == null) {
					onChoiceSelected(-1, true);
				} else {
					// Every choice value must be an Integer. Any other type fails the cast.
					Integer id = (Integer)choice.getValue();
					onChoiceSelected(id, false);
				}
				// Runs after onChoiceSelected for both a choice and a cancel.
				onDismissed();
			}
		});
	}
}
