package androidx.navigation.common;

public final class R {

    public static final class attr {
        public static int action = 2130903042;
        public static int destination = 2130903428;
        public static int enterAnim = 2130903482;
        public static int exitAnim = 2130903493;
        public static int launchSingleTop = 2130903839;
        public static int popEnterAnim = 2130904118;
        public static int popExitAnim = 2130904119;
        public static int popUpTo = 2130904120;
        public static int popUpToInclusive = 2130904121;
        public static int popUpToSaveState = 2130904122;
        public static int restoreState = 2130904156;
        public static int uri = 2130904464;
        public static int nullable = 2130904074;
        public static int argType = 2130903101;
        public static int route = 2130904162;
        public static int mimeType = 2130904005;
        public static int startDestination = 2130904234;

        private attr() {
        }
    }

    public static final class styleable {
        public static int NavGraphNavigator_startDestination = 0;
        public static int[] NavAction = {16842960, 2130903428, 2130903482, 2130903493, 2130903839, 2130904118, 2130904119, 2130904120, 2130904121, 2130904122, 2130904156};
        public static int NavAction_android_id = 0;
        public static int NavAction_destination = 1;
        public static int NavAction_enterAnim = 2;
        public static int NavAction_exitAnim = 3;
        public static int NavAction_launchSingleTop = 4;
        public static int NavAction_popEnterAnim = 5;
        public static int NavAction_popExitAnim = 6;
        public static int NavAction_popUpTo = 7;
        public static int NavAction_popUpToInclusive = 8;
        public static int NavAction_popUpToSaveState = 9;
        public static int NavAction_restoreState = 10;
        public static int NavArgument_android_name = 0;
        public static int NavArgument_android_defaultValue = 1;
        public static int NavArgument_argType = 2;
        public static int NavArgument_nullable = 3;
        public static int[] NavArgument = {16842755, 16843245, 2130903101, 2130904074};
        public static int[] NavDeepLink = {16844014, 2130903042, 2130904005, 2130904464};
        public static int NavDeepLink_android_autoVerify = 0;
        public static int NavDeepLink_action = 1;
        public static int NavDeepLink_mimeType = 2;
        public static int NavDeepLink_uri = 3;
        public static int[] NavGraphNavigator = {2130904234};
        public static int[] Navigator = {16842753, 16842960, 2130904162};
        public static int Navigator_android_label = 0;
        public static int Navigator_android_id = 1;
        public static int Navigator_route = 2;

        private styleable() {
        }
    }

    private R() {
    }
}
