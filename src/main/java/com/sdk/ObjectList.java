package com.sdk;

import java.util.ArrayList;

/**
 * The SDK represents any generic list of Objects (e.g. Users, Access Points, etc.) with a specific container.
 * This container is responsible for storing/exposing indexed objects and tracking the last element ID.
 */
public class ObjectList<T> extends ArrayList<T> {

    /**
     * Tag that defines the type of element contained in the list
     */
    private String tag;


    /**
     * Function to create the appropriated list instance according to its tag.
     * @param requestedTag Tag that defines the type of element contained in the list.
     * @return An ObjectList object ready to be filled up the elements, or null for an unknown tag.
     */
   public static ObjectList getInstance(String requestedTag){
        // The type argument is erased at runtime, so the tag is the only record of the element
        // type. An unknown tag returns null, and a null tag throws NullPointerException at the
        // switch.
        ObjectList out;
        switch(requestedTag) {
            case Door.TAG:
                out = new ObjectList<Door>();
                break;
            case AccessPolicy.TAG:
                out = new ObjectList<AccessPolicy>();
                break;
            case Sensor.TAG:
                out = new ObjectList<Sensor>();
                break;
            case "0002":
                out = new ObjectList<User>();
                break;
            case Beacon.TAG:
                out = new ObjectList<Beacon>();
                break;
            default:
                out=null;
                break;
        }
        if(null != out) out.tag = requestedTag;

        return out;
    }

    /**
     * Method that gets the object identifier of the last item in the list.
     * @return The object identifier of the last element, "00000000" if the list is empty or has no tag,
     *     or null if the tag is unknown.
     */
    public String getLastIdentifier(){
        // Returned for an empty or untagged list.
        String out = "00000000";

        if(0 != this.size()) {
            int lastIndex = this.size()-1;

            if (null != tag) {
                switch(tag) {
                    case Door.TAG:
                        // The cast throws ClassCastException if the element type does not match
                        // the tag.
                        Door d = (Door) this.get(lastIndex);
                        out = d.getObjectId();
                        break;
                    case AccessPolicy.TAG:
                        AccessPolicy p = (AccessPolicy) this.get(lastIndex);
                        out = p.getObjectId();
                        break;
                    case Beacon.TAG:
                        Beacon b = (Beacon) this.get(lastIndex);
                        out = b.getObjectId();
                        break;
                    case Sensor.TAG:
                        Sensor s = (Sensor) this.get(lastIndex);
                        out = s.getObjectId();
                        break;
                    case "0002":
                        User u = (User) this.get(lastIndex);
                        out = u.getObjectId();
                        break;
                    default:
                        out = null;
                        break;
                }
            }
        }
        return out;
    }
}
