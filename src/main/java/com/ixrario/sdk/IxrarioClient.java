package com.ixrario.sdk;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.Map;

/**
 * Static entry point for the SDK. Every call goes through the single ClientManager instance, so
 * settings made here apply to all later calls.
 */
public class IxrarioClient {

    /**
     * Callback to provide the method {@link IxrarioClient#fetchOpportunity} the ability to receive the result
     */
    public interface OpportunityLoadedCallback {
        void OnLoaded(String opportunityId, boolean success, IxrarioClientException result);
    }

    /**
     * Callback to provide the method {@link IxrarioClient#showOpportunity} the ability to receive the result
     */
    public interface OpportunityCompletedCallback {
        void OnCompleted(String opportunityId, boolean isSuccess, boolean isVideo, IxrarioClientException result);
    }

    /**
     * Callback to provide the method {@link IxrarioClient#showIncentivizedOpportunity} the ability to receive the result
     */
    public interface IncentivizedOpportunityCompletedCallback {
        void OnCompleted(String opportunityId, boolean isSuccess, boolean isVideo, float reward, IxrarioClientException result);
    }
    /**
     * Initialize the ixrario client
     * @param callingActivity reference to the calling activity
     * @param apiKey your apiKey
     */
    public static void initialize(Activity callingActivity, String apiKey, String clientId) {
        // Any exception from the manager is caught here and does not reach the caller.
        try {
            ClientManager.getInstance().initialize(callingActivity, apiKey, clientId);
        } catch (Exception e) { }
    }

    /**
     * Call {@link IxrarioClient#onStart} in the onStart method of your {@link Activity}.
     */
    public static void onStart() {
        try {
            ClientManager.getInstance().onStart();
        } catch (Exception e) { }
    }

    /**
     * Call {@link IxrarioClient#onStop} in the onStop method of your {@link Activity}.
     */
    public static void onStop() {
        try {
            ClientManager.getInstance().onStop();
        } catch (Exception e) { }
    }

    /**
     * Sets the background bitmap on the opportunity activity
     * @param bitmap the bitmap to be shown in the background
     */
    public static void setActivityBackground (Bitmap bitmap) {
        // Unlike the lifecycle calls, this has no try block, so anything thrown by getInstance
        // reaches the caller.
        ClientManager.getInstance().activityBackground = bitmap;
    }

    /**
     * Sets the opportunity to be shown on an activity
     * @param state true if the opportunity is shown on an activity
     */
    public static void setUseActivity (boolean state) {
        ClientManager.getInstance().useActivity = state;
    }

    /**
     * Cancels an active opportunity
     */
    public static void cancelActiveOpportunity() {
        // Both checks are kept: a true hasActiveOpportunity is still followed by a null check on
        // the returned opportunity.
        ClientManager instance = ClientManager.getInstance();
        if (instance.opportunities.hasActiveOpportunity()) {
            Opportunity opportunity = instance.opportunities.getActiveOpportunity();
            if (opportunity != null) {
                // The flag is set before the state change, so it is already true by the time the
                // opportunity becomes COMPLETED.
                OpportunityCancellation.setCancelled(true);
                opportunity.setState(Opportunity.State.COMPLETED);
            }
        }
    }

    public static String getUserId() {
        return ClientManager.getInstance().getUserId();
    }

    public static void fetchOpportunity(final String opportunityId, final OpportunityLoadedCallback callback) {
        try {
            // If loading throws before returning, the callback is called here with success false.
            // A null callback is skipped.
            ClientManager.getInstance().loadOpportunity(opportunityId, false, null, new FetchCallbackAdapter(callback));
        } catch (Exception e) {
            if (callback != null) {
                callback.OnLoaded(opportunityId, false, new IxrarioClientException(e.getMessage(), e));
            }
        }
    }

    public static void showIncentivizedOpportunity(final String opportunityId, final IncentivizedOpportunityCompletedCallback callback) {
        // Delegates with null parameters.
        showIncentivizedOpportunity(opportunityId, null, callback);
    }

    public static void showIncentivizedOpportunity(final String opportunityId, final Map<String, String> parameters, final IncentivizedOpportunityCompletedCallback callback) {
        try {
            // The second argument is true here and false in the plain showOpportunity path; the
            // third, canCancel, is always true for incentivized opportunities.
            ClientManager.getInstance().showOpportunity(opportunityId, true, true, parameters, new IncentivizedCallbackAdapter(callback));
        } catch (Exception e) {
            if (callback != null) {
                // On a thrown error, reward is reported as 0 and isVideo as false.
                callback.OnCompleted(opportunityId, false, false, 0f, new IxrarioClientException(e.getMessage(), e));
            }
        }
    }

    public static void showOpportunity(final String opportunityId, final OpportunityCompletedCallback callback) {
        // Defaults: canCancel true, parameters null.
        showOpportunity(opportunityId, true, null, callback);
    }

    public static void showOpportunity(final String opportunityId, final Map<String, String> parameters, final OpportunityCompletedCallback callback) {
        showOpportunity(opportunityId, true, parameters, callback);
    }

    public static void showOpportunity(final String opportunityId, final boolean canCancel, final OpportunityCompletedCallback callback) {
        showOpportunity(opportunityId, canCancel, null, callback);
    }

    public static void showOpportunity(final String opportunityId, final boolean canCancel, final Map<String, String> parameters, final OpportunityCompletedCallback callback) {
        try {
            // False in the second argument selects the non-incentivized path.
            ClientManager.getInstance().showOpportunity(opportunityId, false, canCancel, parameters, new ShowCallbackAdapter(callback));
        } catch (Exception e) {
            if (callback != null) {
                callback.OnCompleted(opportunityId, false, false, new IxrarioClientException(e.getMessage(), e));
            }
        }
    }
}
