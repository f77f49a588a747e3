package in_s.plyask.tca;

public final class R {
    private R() {}

    public static final class anim {
        public static int animation_logo = 0x7f01000c;
        public static int animation_rotate_preload_1 = 0x7f01000d;
        public static int animation_rotate_preload_2 = 0x7f01000e;
        public static int animation_rotate_preload_3 = 0x7f01000f;

        private anim() {}
    }

    public static final class array {
        public static int channels_id = 0x7f030000;

        private array() {}
    }

    public static final class color {
        public static int black = 0x7f060021;
        public static int black_navigation = 0x7f060022;
        public static int gray = 0x7f06006a;
        public static int gray_text = 0x7f06006b;
        public static int gray_text_small = 0x7f06006c;
        public static int green_for_button = 0x7f06006d;
        public static int permission_granted = 0x7f0602e2;
        public static int purple_200 = 0x7f0602eb;
        public static int purple_500 = 0x7f0602ec;
        public static int purple_700 = 0x7f0602ed;
        public static int red = 0x7f0602ee;
        public static int teal_200 = 0x7f0602fb;
        public static int teal_700 = 0x7f0602fc;
        public static int white = 0x7f060301;
        public static int white_navigation = 0x7f060302;
        public static int yellow = 0x7f060303;
        public static int yellow_for_text_version = 0x7f060304;

        private color() {}
    }

    public static final class dimen {
        public static int text_margin = 0x7f070314;

        private dimen() {}
    }

    public static final class drawable {
        public static int background = 0x7f08007a;
        public static int baseline_exit_to_app_24 = 0x7f08007b;
        public static int baseline_insert_drive_file_24 = 0x7f08007c;
        public static int baseline_keyboard_return_24 = 0x7f08007d;
        public static int baseline_settings_24 = 0x7f08007e;
        public static int bg = 0x7f08007f;
        public static int checkbox = 0x7f080088;
        public static int close = 0x7f080089;
        public static int contacts_item = 0x7f08009d;
        public static int control_item = 0x7f08009e;
        public static int cross = 0x7f08009f;
        public static int custom_progress = 0x7f0800a0;
        public static int ethernet = 0x7f0800a6;
        public static int geo_location_item = 0x7f0800a7;
        public static int ic_baseline_bluetooth_audio_24 = 0x7f0800ab;
        public static int ic_baseline_bluetooth_perm = 0x7f0800ac;
        public static int ic_baseline_contacts_24 = 0x7f0800ad;
        public static int ic_baseline_error_outline_24 = 0x7f0800ae;
        public static int ic_baseline_folder_24 = 0x7f0800af;
        public static int ic_baseline_gps_off_24 = 0x7f0800b0;
        public static int ic_baseline_insert_drive_file_24 = 0x7f0800b1;
        public static int ic_baseline_insert_link_24 = 0x7f0800b2;
        public static int ic_baseline_keyboard_return_24 = 0x7f0800b3;
        public static int ic_baseline_language_24 = 0x7f0800b4;
        public static int ic_baseline_nearby_ring_24 = 0x7f0800b5;
        public static int ic_baseline_sd_card_24 = 0x7f0800b6;
        public static int ic_baseline_sd_card_24_black = 0x7f0800b7;
        public static int ic_baseline_sms_24 = 0x7f0800b8;
        public static int ic_baseline_stop_circle_24 = 0x7f0800b9;
        public static int ic_launcher_background = 0x7f0800c3;
        public static int ic_launcher_foreground = 0x7f0800c4;
        public static int layout_bg = 0x7f0800cd;
        public static int loadline = 0x7f0800ce;
        public static int logo = 0x7f0800cf;
        public static int memory_item = 0x7f0800e6;
        public static int nearby_devices_item = 0x7f08010d;
        public static int permission_activity_dialog_1 = 0x7f08011b;
        public static int permission_activity_dialog_2 = 0x7f08011c;
        public static int permission_dialog_1 = 0x7f08011d;
        public static int permission_dialog_2 = 0x7f08011e;
        public static int permission_memory_dialog_1 = 0x7f08011f;
        public static int permission_memory_dialog_2 = 0x7f080120;
        public static int permission_memory_dialog_3 = 0x7f080121;
        public static int popup_info = 0x7f080122;
        public static int preload_1 = 0x7f080123;
        public static int preload_2 = 0x7f080124;
        public static int preload_3 = 0x7f080125;
        public static int preloader = 0x7f080126;
        public static int read_write_sms_item = 0x7f080127;
        public static int sd_card = 0x7f080128;
        public static int uncheck = 0x7f08012c;

        private drawable() {}
    }

    public static final class id {
        public static int action_mainFragment_to_permssionsDialog = 0x7f09003e;
        public static int action_permissionLaunchFragment_to_activityModeDialog = 0x7f090044;
        public static int action_permissionLaunchFragment_to_geoPermissionDialog = 0x7f090045;
        public static int action_permissionLaunchFragment_to_memoryPermissionDialog = 0x7f090046;
        public static int action_permissionLaunchFragment_to_startFragment = 0x7f090047;
        public static int action_startFragment_to_mainFragment = 0x7f090048;
        public static int action_startFragment_to_permssionsDialog = 0x7f090049;
        public static int activityModeDialog = 0x7f09004c;
        public static int app_main_layout = 0x7f09005c;
        public static int appbar = 0x7f09005d;
        public static int choice_SD = 0x7f09007f;
        public static int choice_storage = 0x7f090080;
        public static int connection = 0x7f09008c;
        public static int container = 0x7f09008f;
        public static int content = 0x7f090090;
        public static int content_main = 0x7f090092;
        public static int currentVersion = 0x7f09009a;
        public static int description_info = 0x7f0900a6;
        public static int description_perm = 0x7f0900a7;
        public static int errorMessage = 0x7f0900cb;
        public static int error_frame = 0x7f0900cc;
        public static int exit_button = 0x7f0900ce;
        public static int geoPermissionDialog = 0x7f0900e2;
        public static int gps = 0x7f0900e6;
        public static int image_perm = 0x7f0900fb;
        public static int item_number = 0x7f090105;
        public static int list = 0x7f090112;
        public static int listView = 0x7f090114;
        public static int logo = 0x7f090117;
        public static int mainFragment = 0x7f09011a;
        public static int mapLayout = 0x7f09011b;
        public static int memoryPermissionDialog = 0x7f090135;
        public static int message = 0x7f090136;
        public static int nav_graph = 0x7f090159;
        public static int nav_host_fragment_content_main = 0x7f09015b;
        public static int notifLayout = 0x7f09016b;
        public static int perm_button = 0x7f09018e;
        public static int permissionLaunchFragment = 0x7f09018f;
        public static int permissionsDialog = 0x7f090190;
        public static int progressBarDownload = 0x7f09022a;
        public static int root_perm_layout = 0x7f0901a1;
        public static int send = 0x7f0901bc;
        public static int sendReport = 0x7f0901bd;
        public static int send_developer = 0x7f0901be;
        public static int settings_button = 0x7f0901bf;
        public static int startFragment = 0x7f0901de;
        public static int status_permission = 0x7f0901e4;
        public static int text_dialog = 0x7f0901ff;
        public static int text_inthernet = 0x7f090203;
        public static int text_permission = 0x7f090204;
        public static int webMap = 0x7f090229;

        private id() {}
    }

    public static final class integer {
        public static int NOTIFICATION_DOWNLOAD_MANAGER = 0x7f0a0000;
        public static int NOTIFICATION_ID = 0x7f0a0001;
        public static int NOTIFICATION_ID_MOVE_WORKER = 0x7f0a0002;
        public static int NOTIFICATION_MAP_LINK_ID = 0x7f0a0003;
        public static int PERMISSION_CHECK_CHOICE_LOAD_MAP = 0x7f0a0004;
        public static int result_code_for_sd_permission = 0x7f0a0049;
        public static int result_code_for_sd_permission_2 = 0x7f0a004a;
        public static int server_serivce_port = 0x7f0a004b;

        private integer() {}
    }

    public static final class layout {
        public static int activity_connection = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;
        public static int activity_send_log = 0x7f0c001e;
        public static int content_main = 0x7f0c001f;
        public static int fragment_activity_permission_dialog = 0x7f0c0030;
        public static int fragment_choice_dialog = 0x7f0c0031;
        public static int fragment_connection = 0x7f0c0032;
        public static int fragment_connection_bt = 0x7f0c0033;
        public static int fragment_geo_permission_dialog = 0x7f0c0034;
        public static int fragment_main = 0x7f0c0035;
        public static int fragment_memory_permission_dialog = 0x7f0c0036;
        public static int fragment_permission_launch = 0x7f0c0037;
        public static int fragment_permissions_dialog = 0x7f0c0038;
        public static int fragment_start = 0x7f0c0039;
        public static int permission_item = 0x7f0c0075;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 0x7f0f0000;

        private navigation() {}
    }

    public static final class string {
        public static int ACTION_START_SERVICE = 0x7f110000;
        public static int ACTION_STOP_SERVICE = 0x7f110001;
        public static int INTENT_ACTION_DISCONNECT = 0x7f110002;
        public static int INTENT_ACTION_GRANT_USB = 0x7f110003;
        public static int INTENT_CLASS_MAIN_ACTIVITY = 0x7f110004;
        public static int INTERFACE_NAME = 0x7f110005;
        public static int LAST_TIME_SEND_SMS = 0x7f110006;
        public static int NAME_FONTS_ZIP = 0x7f110007;
        public static int NAME_ICONS_ZIP = 0x7f110008;
        public static int NOTIFICATION_CHANNEL_NAME = 0x7f110009;
        public static int PREFERENCE_LOAD_FOLDER = 0x7f11000a;
        public static int PREFERENCE_MAP = 0x7f11000b;
        public static int PREFERENCE_NAME = 0x7f11000c;
        public static int RECEIVER_ACTION_NOTIFICATION = 0x7f11000d;
        public static int RECEIVER_ACTION_NOTIFICATION_DATA_PACKAGE_WORKER = 0x7f11000e;
        public static int RECEIVER_ACTION_NOTIFICATION_MOVE_WORKER = 0x7f11000f;
        public static int RECEIVER_ACTION_SMS = 0x7f110010;
        public static int RELOAD_LINK_ACTION_NOTIFICATION = 0x7f110011;
        public static int SD_LOAD_ROOT = 0x7f110012;
        public static int STORE_ASSET = 0x7f110013;
        public static int STORE_WEP_MAP = 0x7f110014;
        public static int URL_PATH_MAP_DVINA = 0x7f110015;
        public static int URL_PATH_MAP_DVINA_TILE = 0x7f110016;
        public static int URL_PATH_MAP_LOCAL = 0x7f110017;
        public static int WORKER_MOVE_MODE = 0x7f110018;
        public static int app_name = 0x7f110035;
        public static int check_new_version_text = 0x7f110047;
        public static int choice_dialog = 0x7f110048;
        public static int contacts_item = 0x7f11005e;
        public static int control_item = 0x7f11005f;
        public static int cross = 0x7f110060;
        public static int default_name = 0x7f110062;
        public static int downloader_cancel_download = 0x7f110065;
        public static int downloader_notification_channel_id = 0x7f110066;
        public static int downloader_notification_title = 0x7f110067;
        public static int error_frame_text = 0x7f11006a;
        public static int fragment_application_update_logo_description = 0x7f11006f;
        public static int geo_item = 0x7f110070;
        public static int inthernet_not_found = 0x7f110075;
        public static int load_map = 0x7f110077;
        public static int login_dev_dvina = 0x7f110078;
        public static int map_file = 0x7f110089;
        public static int map_link = 0x7f11008a;
        public static int mark = 0x7f11008b;
        public static int memory_item = 0x7f1100a2;
        public static int nearby_item = 0x7f1100e4;
        public static int no_new_version = 0x7f1100e5;
        public static int notification_item = 0x7f1100e7;
        public static int password_dev_dvina = 0x7f1100ea;
        public static int perm_contacts = 0x7f1100f0;
        public static int perm_files = 0x7f1100f1;
        public static int perm_geo = 0x7f1100f2;
        public static int perm_nearby = 0x7f1100f3;
        public static int perm_sms = 0x7f1100f4;
        public static int permission_tutorial = 0x7f1100f5;
        public static int sms_item = 0x7f1100ff;
        public static int status_permission_location = 0x7f110101;
        public static int status_permission_memory = 0x7f110102;
        public static int store_default = 0x7f110103;
        public static int unique_work_name_move = 0x7f110107;
        public static int unique_work_name_move_load = 0x7f110108;
        public static int web_view_reload_url = 0x7f110109;
        public static int web_view_url_origin = 0x7f11010a;

        private string() {}
    }

    public static final class style {
        public static int Theme_TCA = 0x7f120274;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int device_filter = 0x7f140002;
        public static int provider_paths = 0x7f140003;

        private xml() {}
    }

}
