package com.hg.idleweaponshoptycoon.android;

/** Application-specific resources */
public final class R
{
    private R()
    {
    }

    public static final class drawable
    {
        public static int app_banner;

        private drawable()
        {
        }

        static
        {
            app_banner = 0x7f080084;
        }
    }

    public static final class id
    {
        public static int unitySurfaceView;

        private id()
        {
        }

        static
        {
            unitySurfaceView = 0x7f0a04e8;
        }
    }

    public static final class mipmap
    {
        public static int app_icon;
        public static int app_icon_round;

        private mipmap()
        {
        }

        static
        {
            app_icon = 0x7f100000;
            app_icon_round = 0x7f100001;
        }
    }

    public static final class string
    {
        public static int app_name;
        public static int com_google_firebase_crashlytics_mapping_file_id;
        public static int default_web_client_id;
        public static int game_view_content_description;
        public static int gcm_defaultSenderId;
        public static int google_api_key;
        public static int google_app_id;
        public static int google_crash_reporting_api_key;
        public static int google_storage_bucket;
        public static int project_id;

        private string()
        {
        }

        static
        {
            app_name = 0x7f130024;
            com_google_firebase_crashlytics_mapping_file_id = 0x7f13007c;
            default_web_client_id = 0x7f130095;
            game_view_content_description = 0x7f1300e8;
            gcm_defaultSenderId = 0x7f1300e9;
            google_api_key = 0x7f1300ea;
            google_app_id = 0x7f1300eb;
            google_crash_reporting_api_key = 0x7f1300ec;
            google_storage_bucket = 0x7f1300ed;
            project_id = 0x7f1301d1;
        }
    }

    public static final class style
    {
        public static int BaseUnityTheme;
        public static int UnityThemeSelector;
        public static int UnityThemeSelector_Translucent;

        private style()
        {
        }

        static
        {
            BaseUnityTheme = 0x7f140121;
            UnityThemeSelector = 0x7f140341;
            UnityThemeSelector_Translucent = 0x7f140342;
        }
    }
}
