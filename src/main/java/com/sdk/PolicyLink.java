/*
 * A door id paired with a policy id; both start as the initial notification object id, and
 * toString joins the door id, then the policy id.
 */
package com.sdk;

import java.io.Serializable;

public class PolicyLink implements Serializable {

    public String policyId;
    public String doorId;

    public PolicyLink(){
        policyId = NotificationPolicy.INITIAL_NOTIFICATION_OBJECT_ID;
        doorId = NotificationPolicy.INITIAL_NOTIFICATION_OBJECT_ID;
    }

    /**
     * @return The summary String of the PolicyLink
     */
    @Override
    public String toString() {
        return doorId + policyId;
    }
}
