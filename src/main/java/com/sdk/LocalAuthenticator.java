package com.sdk;

import java.io.IOException;
import java.io.Serializable;

/**
 * The Local Authenticator objects allow to control third party smart cards present in the Access Control Node.
 */
public class LocalAuthenticator implements Serializable {

        /**
         * the smart card object identifier
         */
        private String objectId;

        /**
         * tag of the object as reported by the device
         */
        private String localAuthenticatorTag;

        /**
         * configured security domain reference
         */
        private String securityDomainID;

        /**
         * number of available retries to enter a valid PIN
         */
        private String retryCounter;

        /**
         * minimum PIN size imposed by the smart card
         */
        private String minPINSize;

        /**
         * maximum number of retries
         */
        private String maxRetries;

        /**
         * PIN status of the smart card (see AUTHOBJ_PIN_READY and AUTHOBJ_PIN_NOT_READY)
         */
        private String status;

        /**
         * special user that played the role of smart card owner
         */
        private String userOwnerID;

        /**
         * Constant value for the retryCounter initial value
         */
        public static final int AUTHOBJ_INITIAL_RETRY_COUNTER_VALUE = 0x0A;

        /**
         * Constant value for the possible values of the minPINSize attribute
         */
        public static final int AUTHOBJ_MIN_PIN_SIZE_VALUE = 0x04;

        /**
         * Constant value for the maximum PIN size
         */
        public static final int AUTHOBJ_MAX_PIN_SIZE_VALUE = 0x0C;

        /**
         * Constant value for the possible values of the status attribute
         */
        public static final String AUTHOBJ_PIN_READY = "AA";

        /**
         * Constant value for the possible values of the status attribute
         */
        public static final String AUTHOBJ_PIN_NOT_READY = "55";

        /**
         * Constant value for the possible values of the tag attribute
         */
        public static final String TAG = "0005";


        /**
         * Method that sets the PIN of the smart card.
         * @param requester User object that is requesting the operation
         * @param pin The PIN that will be set
         * @return The retry counter after syncronization.
         * @throws CommandErrorException If the command fails.
         * @throws ObjectException If the syncronized object has an unexpected tag.
         * @throws IOException Sending IO error will be reported.
         */

         protected String setPin (User requester, String pin) throws CommandErrorException, ObjectException, IOException {

                // APDU ACAB0000 with tag 1 holding objectId and tag 47 holding the new PIN.
                com.sdk.Command c = new com.sdk.Command();
                String expectedRes = com.sdk.Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

                Apdu apdu = new Apdu(Apdu.CHANGE_PIN_APDU);
                apdu.addTlv((byte) 1, objectId);
                apdu.addTlv((byte) 47, pin);

                c.description = "Set PIN: " + objectId;
                c.requester = requester;
                c.execute(apdu.toString(), expectedRes);

                // Re-reads the object, so the returned retry counter is the device value after the
                // command. A wrong tag throws ObjectException even though the PIN command itself
                // succeeded.
                syncroFields(requester);
                return retryCounter;

         }

        /**
         * Method that changes the smart card PIN protection.
         * @param requester User object that is requesting the operation
         * @param oldPin The current PIN
         * @param newPin The new PIN that will be set
         * @return The retry counter after syncronization.
         * @throws CommandErrorException If the command fails.
         * @throws ObjectException If the syncronized object has an unexpected tag.
         * @throws IOException Sending IO error will be reported.
         */

         protected String changePin (com.sdk.User requester, String oldPin, String newPin) throws com.sdk.CommandErrorException, com.sdk.ObjectException, java.io.IOException {

                com.sdk.Command c = new com.sdk.Command();
                String expectedRes = com.sdk.Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

                // Same header as setPin; tag 46 carries the old PIN and tag 47 the new one.
                Apdu apdu = new Apdu(Apdu.CHANGE_PIN_APDU);
                apdu.addTlv((byte) 46, oldPin);
                apdu.addTlv((byte) 47, newPin);

                c.description = "Change PIN: " + objectId;
                c.requester = requester;
                c.execute(apdu.toString(), expectedRes);

                syncroFields(requester);
                return retryCounter;

         }

        /**
         * Method that resets the PIN of the smart card.
         * @param requester User object that is requesting the operation
         * @return The retry counter after syncronization.
         * @throws CommandErrorException If the command fails.
         * @throws ObjectException If the syncronized object has an unexpected tag.
         * @throws IOException Sending IO error will be reported.
         */

         protected String resetPin (com.sdk.User requester) throws com.sdk.CommandErrorException, com.sdk.ObjectException, java.io.IOException {

                com.sdk.Command c = new com.sdk.Command();
                String expectedRes = com.sdk.Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

                // APDU ACAC0000 carries only the object identifier.
                Apdu apdu = new Apdu(Apdu.RESET_PIN_APDU);
                apdu.addTlv((byte) 1, objectId);

                c.description = "ResetPIN: " + objectId;
                c.requester = requester;
                c.execute(apdu.toString(), expectedRes);
                
                syncroFields(requester);
                return retryCounter;

         }

        /**
         * Method that helps configuring the “object identifier” inside the Local Authenticator object
         */

        protected void setObjectID (String localAuthID) {
                // Changes only the local id; the other fields keep their values until syncroFields
                // runs.
                objectId = localAuthID;
        }

        /**
         * Method that changes the retry counter value of the smart card.
         * @param requester User object that is requesting the operation
         * @param retryCounterValue New retry counter value
         * @throws CommandErrorException If the command fails.
         * @throws ObjectException Object related errors will be reported.
         * @throws IOException Sending IO error will be reported.
         */

         public void setMaxRetries (com.sdk.User requester, byte retryCounterValue) throws com.sdk.CommandErrorException, com.sdk.ObjectException, java.io.IOException {

                com.sdk.Command c = new com.sdk.Command();
                String expectedRes = com.sdk.Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

                // The byte is sent as two hex digits: 10 becomes "0A" and -1 becomes "FF". No
                // resync follows, so getMaxRetries stays unchanged until syncroFields is called.
                Apdu apdu = new Apdu(Apdu.UPDATE_LAO_RETRY_COUNTER_APDU);
                apdu.addTlv((byte) 1, objectId);
                apdu.addTlv((byte) 42, String.format("%02X", retryCounterValue));

                c.description = "Update the Retry Counter Value: " + objectId;
                c.requester = requester;
                c.execute(apdu.toString(), expectedRes);

         }

        /**
         * Get the Local Authenticator Object from the device and update the local fields.
         * @throws CommandErrorException If the command fails.
         * @throws ObjectException If the received object has an unexpected tag.
         * @throws IOException Sending IO error will be reported.
         */

         public void syncroFields(User requester) throws com.sdk.CommandErrorException, com.sdk.ObjectException, java.io.IOException {

             com.sdk.Command c = new com.sdk.Command();
             // Negative bytes format as two hex digits, e.g. (byte) -123 gives "85" and (byte) 12
             // gives "0C". Each entry is a tag, a length byte, then two question marks per value
             // byte.
             String expectedRes = String.format("%02X", (byte) -123) + "3C" +
                                         String.format("%02X", (byte) -120) + "08????????????????" +
                                         String.format("%02X", (byte) -124) + "26" +
                                         String.format("%02X", (byte) 12) + "02????" +
                                         String.format("%02X", (byte) 1) + "04????????" +
                                         String.format("%02X", (byte) 11) + "04????????" +
                                         String.format("%02X", (byte) 13) + "04????????" +
                                         String.format("%02X", (byte) 14) + "01??" +
                                         String.format("%02X", (byte) 42) + "01??" +
                                         String.format("%02X", (byte) 43) + "01??" +
                                         String.format("%02X", (byte) 44) + "01??" +
                                         "86029000" +
                                         String.format("%02X", (byte) -126) + "08????????????????";
             Apdu apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);
             apdu.addTlv((byte) 1, objectId);

             c.description = "Syncronizing Local Authenticator Object: " + objectId;
             c.requester = requester;
             c.execute(apdu.toString(), expectedRes);

             // The tag is stored before the check. On mismatch, every other field keeps its
             // earlier value.
             this.localAuthenticatorTag = c.getResponse((byte) 12);
             if(0 != this.localAuthenticatorTag.compareTo(TAG)){
                 ObjectException e = new ObjectException();
                 e.reason = ObjectException.TAG_MISMATCH_ERROR;
                 throw e;
             }
             // The object identifier is overwritten with the value the device reports.
             this.objectId = c.getResponse((byte) 1);
             this.securityDomainID = c.getResponse((byte) 11);
             this.maxRetries = c.getResponse((byte) 42);
                this.retryCounter = c.getResponse((byte) 43);
                this.minPINSize = c.getResponse((byte) 44);
                this.status = c.getResponse((byte) 14);
                this.userOwnerID = c.getResponse((byte) 13);

         }

        /**
         * Get the Local Authenticator Tag after syncronization.
         */
         public String getTag(){
            return this.localAuthenticatorTag;
         }

        /**
         * Get the status of the Local Authenticator.
         */
         public String getStatus() {
            return status;
         }

        /**
         * Get the object identifier of the Local Authenticator.
         */
         public String getObjectId(){
                return this.objectId;
         }

        /**
         * Get the Security Domain reference of the Local Authenticator.
         */
         public String getSecurityDomain(){
                return this.securityDomainID;
         }

        /**
         * Get the Min Pin Size of the Local Authenticator.
         */
         public String getMinPINSize(){
                return this.minPINSize;
         }

        /**
         * Get the Retry Counter Value of the Local Authenticator.
         */
         public String getRetryCounter(){
                return this.retryCounter;
         }

        /**
         * Get the Max Retry of the Local Authenticator.
         */
         public String getMaxRetries(){
                return this.maxRetries;
         }

        /**
         * Get the Owner ID of the Local Authenticator.
         */
         public String getOwnerID(){
                return this.userOwnerID;
         }
}
