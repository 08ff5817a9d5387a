/*
 * Activity that offers one subscription plan and completes its purchase. It fills a header text
 * and an image, then sends purchase actions to a PurchaseViewModel through a PublishSubject. It
 * shows the view model's PurchaseState stream on the main thread. A button click opens a
 * confirmation dialog, and only its OK button emits PurchaseAction.purchase(). A success state
 * shows a toast, starts the startup flow and finishes the activity. Both Rx subscriptions are held
 * in fields and disposed in onDestroy.
 */
package com.gallavio.ui.purchaseuponsignup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.ui.IntentBuilder;
import app.ui.ViewModelFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import messages.MessageLookup;

import app.purchase.PurchaseAction;
import app.purchase.PurchaseState;
import app.purchase.PurchaseViewModel;

import schedulers.MainThreadScheduler;
import com.jakewharton.rxbinding2.view.RxView;
import app.wiring.AppFactory;
import app.wiring.LinkSpans;

public class PurchaseSinglePlan extends AppCompatActivity {
    /**
     * A PublishSubject delivers an action only to observers subscribed when onNext runs. Actions
     * therefore reach the view model only after viewModel.bind has been called in onCreate.
     */
    private PublishSubject<PurchaseAction> stateSubject = PublishSubject.create();

    private PurchaseViewModel viewModel;

    /**
     * Kept so that onDestroy can stop both streams.
     */
    private Disposable stateSubscription;
    private Disposable clickSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_single_plan);

        bindHeaderText();
        setPrimaryImage();

        // Uses the shared ViewModelFactory, so the view model is resolved through the provider for
        // this activity rather than built directly.
        viewModel = new ViewModelProvider(this, ViewModelFactory.getInstance()).get(PurchaseViewModel.class);

        // The state subscription is made before the action subject is bound. observeOn moves
        // renderState onto the main thread because it changes views.
        stateSubscription = viewModel
                .states()
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::renderState);

        // Each click only opens the confirmation dialog; nothing is sent to the view model until
        // OK is pressed.
        clickSubscription = RxView.clicks(findViewById(R.id.btn_purchase_single_plan))
                .subscribe(this::onButtonClicked);

        viewModel.bind(stateSubject);
    }

    private void bindHeaderText() {
        final TextView header = findViewById(R.id.laycalltoaction_header_text);

        final MessageLookup sourceManager = Controller.getInstance().getSourceManager();
        final String headerMessage = sourceManager.getMessage("purchase_single_plan_subscription");
        final String appName = sourceManager.getMessage("service_name");

        // Swaps the ${SERVICE_NAME} token for the service name, so "Join ${SERVICE_NAME}" becomes
        // "Join " followed by that name.
        header.setText(headerMessage.replace("${SERVICE_NAME}", appName));
    }

    private void setPrimaryImage() {
        final ImageView primaryImage = findViewById(R.id.laycalltoaction_primary_image);

        // Drawable resource id
        primaryImage.setImageResource(2131232484);
    }

    private void onButtonClicked(Object _ignored) throws Exception {
        showConfirmationDialog();
    }

    private void showConfirmationDialog() {
        // The dialog texts come from AppFactory.getExperiments(), not from the controller source
        // manager used for the header.
        final MessageLookup sourceManager = AppFactory.getExperiments();

        final String title = sourceManager.getMessage("purchase_single_plan_confirmation_title");
        final String message = sourceManager.getMessage("purchase_single_plan_confirmation_message");

        final String appName = sourceManager.getMessage("service_name");

        final String okButton = sourceManager.getMessage("purchase_single_plan_confirmation_ok");
        final String cancelButton = sourceManager.getMessage("purchase_single_plan_confirmation_cancel");

        // OK runs emitPurchaseRequest. Cancel passes a null callback, so it emits no action.
        AppFactory
                .getDialogManager()
                .createDialog(
                        this,
                        title,
                        message.replace("${SERVICE_NAME}", appName),
                        okButton,
                        this::emitPurchaseRequest,
                        cancelButton,
                        null);
    }

    private void emitPurchaseRequest() {
        // Pushes the purchase action into the subject that was bound to the view model in
        // onCreate.
        stateSubject.onNext(PurchaseAction.purchase());
    }

    private void renderState(PurchaseState state) {
        final View progressBar = findViewById(R.id.progress_purchase_single_plan);
        final View errorText = findViewById(R.id.txt_purchase_single_plan_error);

        // Loading and empty look the same: only the spinner is shown. The purchase button is
        // hidden, so it cannot be pressed while waiting.
        if (state.equals(PurchaseState.loading()) || state.equals(PurchaseState.empty())) {
            setActionsVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (state instanceof PurchaseState.PurchaseStateSuccessMessage) {
            errorText.setVisibility(View.GONE);

            final PurchaseState.PurchaseStateSuccessMessage successMessage = (PurchaseState.PurchaseStateSuccessMessage) state;
            final TextView secondaryText = findViewById(R.id.laycalltoaction_secondary_text);

            setActionsVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            LinkSpans.setHtmlText(secondaryText, successMessage.message());
        } else if (state instanceof PurchaseState.PurchaseStateError) {
            setActionsVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
        } else if (state instanceof PurchaseState.PurchaseStateSuccess) {
            Toast.makeText(
                    this,
                    getResources().getText(R.string.purchase_single_plan_successful),
                    Toast.LENGTH_SHORT).show();

            final Intent startupFlow = AppFactory
                    .createStartupFlow(false, getApplicationContext())
                    .apply(PurchaseSinglePlan.this);

            AppFactory.createDefaultSettings().startActivity(
                    PurchaseSinglePlan.this,
                    startupFlow);

            PurchaseSinglePlan.this.finish();
        }
    }

    /**
     * The secondary text and the purchase button are always shown or hidden together.
     */
    private void setActionsVisibility(int visibility) {
        findViewById(R.id.laycalltoaction_secondary_text).setVisibility(visibility);
        findViewById(R.id.btn_purchase_single_plan).setVisibility(visibility);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing both streams stops later state or click callbacks from touching the destroyed
        // activity.
        stateSubscription.dispose();
        clickSubscription.dispose();
    }

    /**
     * Returns an IntentBuilder that targets this activity class.
     */
    public static TypedClassFactory factory() {
        return TypedClassFactory.of3(PurchaseSinglePlan.class);
    }

    public static class TypedClassFactory extends IntentBuilder {

        protected TypedClassFactory(Class targetClass) {
            super(targetClass);
        }

        public static TypedClassFactory of3(Class targetClass) {
            return new TypedClassFactory(targetClass);
        }
    }
}
