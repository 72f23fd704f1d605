/*
 * Names of the shared-preferences file and of the keys under which AIndex saves its settings.
 */
package ru.almetor.qfeedback;

public class Utilize {

        public final static String APP_PREFERENCES = "QSystem: Feedback";
        public final static String APP_PREFERENCES_ADDRESS = "address";
        public final static String APP_PREFERENCES_PORT = "port";
        public final static String APP_PREFERENCES_USER_ID = "userid";
        public final static String APP_PREFERENCES_COLOR = "color";
}
