/*
 * Carries a CloudApi result on to the next step, chosen by kind: on success, 0 fetches group
 * memberships and flushes the pending log, 1 loads the profile for the user's external id, and any
 * other kind resends the pending command.
 */
package app.core;

import ee.ActionCallback;

public final class CallbackHandler implements ActionCallback {
   public final int kind;
   public final CloudApi api;

   public CallbackHandler(CloudApi api, int kind) {
      this.kind = kind;
      this.api = api;
   }

   @Override
   public final void onResult(Object result, Exception error) {
      CloudApi cloudApi;
      switch(this.kind) {
      case 0:
         if(error == null) {
            cloudApi = this.api;
            cloudApi.fetchGroupMemberships((ActionCallback)null);
            cloudApi.flushPendingLog();
         }
         return;
      case 1:
         if(error == null) {
            cloudApi = this.api;
            String externalId = cloudApi.userExternalId;
            if(externalId != null) {
               // The chained kind-2 handler makes a loaded profile lead to resending the pending
               // command.
               cloudApi.loadProfile(externalId, new CallbackHandler(cloudApi, 2));
            }
         }
         return;
      default:
         cloudApi = this.api;
         if(error == null) {
            cloudApi.resendPendingCommand();
         } else {
            cloudApi.getClass();
         }
      }
   }
}
