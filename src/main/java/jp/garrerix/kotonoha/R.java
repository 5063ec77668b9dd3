package jp.garrerix.kotonoha;

public final class R {
	public static final class xml {
		public static final int xml_bgmlist=0x7f030000;
		public static final int xml_cglist=0x7f030001;
		public static final int xml_downloadfiles2=0x7f030002;
		public static final int xml_memorylist=0x7f030003;
		public static final int xml_memorylist2=0x7f030004;
		public static final int xml_meswin=0x7f030005;
		public static final int xml_setting=0x7f030006;
		public static final int xml_titlemenu=0x7f030007;
		public static final int xml_twitter=0x7f030008;
	}
	public static final class style {
		public static final int MyCustomTheme=0x7f070000;
		public static final int MyTranslucentTheme=0x7f070001;
	        
	        
	}
	
	public static final class string {
		public static final int app_link=0x7f060000;
	        public static final int app_name=0x7f060001;
	        public static final int config_anim_skip_nostop=0x7f060002;
	        public static final int config_anim_skip_stop=0x7f060003;
	        public static final int config_caption_animstop_skipping=0x7f060004;
	        public static final int config_caption_auto_speed=0x7f060005;
	        public static final int config_caption_bgm_volume=0x7f060006;
	        public static final int config_caption_data_download=0x7f060007;
	        public static final int config_caption_message_speed=0x7f060008;
	        public static final int config_caption_other=0x7f060009;
	        public static final int config_caption_perfekto=0x7f06000a;
	        public static final int config_caption_reset=0x7f06000b;
	        public static final int config_caption_screen_effect=0x7f06000c;
	        public static final int config_caption_se_volume=0x7f06000d;
	        public static final int config_caption_skip_mode=0x7f06000e;
	        public static final int config_caption_skipscene=0x7f06000f;
	        public static final int config_caption_store=0x7f060010;
	        public static final int config_caption_study=0x7f060011;
	        public static final int config_caption_translation=0x7f060012;
	        public static final int config_caption_vibration=0x7f060013;
	        public static final int config_caption_voice_cut=0x7f060014;
	        public static final int config_caption_voice_mode=0x7f060015;
	        public static final int config_caption_voice_volume=0x7f060016;
	        public static final int config_disabled=0x7f060017;
	        public static final int config_enabled=0x7f060018;
	        public static final int config_help_animstop_skipping=0x7f060019;
	        public static final int config_help_auto_speed=0x7f06001a;
	        public static final int config_help_bgm_volume=0x7f06001b;
	        public static final int config_help_data_download=0x7f06001c;
	        public static final int config_help_data_download_disabled=0x7f06001d;
	        public static final int config_help_message_speed=0x7f06001e;
	        public static final int config_help_other=0x7f06001f;
	        public static final int config_help_perfekto=0x7f060020;
	        public static final int config_help_reset=0x7f060021;
	        public static final int config_help_screen_effect=0x7f060022;
	        public static final int config_help_se_volume=0x7f060023;
	        public static final int config_help_skip_mode=0x7f060024;
	        public static final int config_help_skipscene=0x7f060025;
	        public static final int config_help_store=0x7f060026;
	        public static final int config_help_study=0x7f060027;
	        public static final int config_help_translation=0x7f060028;
	        public static final int config_help_vibration=0x7f060029;
	        public static final int config_help_voice_cut=0x7f06002a;
	        public static final int config_help_voice_mode=0x7f06002b;
	        public static final int config_help_voice_volume=0x7f06002c;
	        public static final int config_no=0x7f06002d;
	        public static final int config_other_switch1=0x7f06002e;
	        public static final int config_other_switch2=0x7f06002f;
	        public static final int config_perfekto0=0x7f060030;
	        public static final int config_perfekto1=0x7f060031;
	        public static final int config_perfekto2=0x7f060032;
	        public static final int config_reset_dialog_message=0x7f060033;
	        public static final int config_reset_dialog_no=0x7f060034;
	        public static final int config_reset_dialog_yes=0x7f060035;
	        public static final int config_seekbar_fast=0x7f060036;
	        public static final int config_seekbar_max=0x7f060037;
	        public static final int config_seekbar_min=0x7f060038;
	        public static final int config_seekbar_slow=0x7f060039;
	        public static final int config_skip_kidoku=0x7f06003a;
	        public static final int config_skip_midoku=0x7f06003b;
	        public static final int config_speed_fast=0x7f06003c;
	        public static final int config_speed_fast2=0x7f06003d;
	        public static final int config_speed_normal=0x7f06003e;
	        public static final int config_speed_normal2=0x7f06003f;
	        public static final int config_speed_slow=0x7f060040;
	        public static final int config_speed_slow2=0x7f060041;
	        public static final int config_study0=0x7f060042;
	        public static final int config_study1=0x7f060043;
	        public static final int config_yes=0x7f060044;
	        public static final int gp_name=0x7f060045;
	        public static final int hash_tag=0x7f060046;
	        public static final int hash_tag_apl=0x7f060047;
	        public static final int infomation_dialog_close=0x7f060048;
	        public static final int infomation_dialog_message=0x7f060049;
	        public static final int purchase_dialog_close=0x7f06004a;
	        public static final int purchase_dialog_title=0x7f06004b;
	        public static final int store_execute_error_dialog_close=0x7f06004c;
	}
	
	public static final class raw {
		
		public static final int bci=0x7f040000;
		public static final int bci2=0x7f040001;
		public static final int dic=0x7f040002;
		public static final int globalflags=0x7f040003;
		public static final int gpdata=0x7f040004;
		public static final int initial=0x7f040005;
		public static final int listbgm=0x7f040006;
		public static final int listcg=0x7f040007;
		public static final int listtitle=0x7f040008;
		public static final int meswin=0x7f040009;
		public static final int rin999_0001=0x7f04000a;
		public static final int rin999_0002=0x7f04000b;
		public static final int ruk999_0001=0x7f04000c;
		public static final int ruk999_0002=0x7f04000d;
		public static final int staff=0x7f04000e;
	}
	
	public static final class drawable {
	        public static final int black=0x7f020000;
	        public static final int close_back=0x7f020001;
	        public static final int close_button0=0x7f020002;
	        public static final int close_button1=0x7f020003;
	        public static final int config_back=0x7f020004;
	        public static final int config_caption_other=0x7f020005;
	        public static final int config_caption_sound=0x7f020006;
	        public static final int config_caption_system=0x7f020007;
	        public static final int config_caption_text=0x7f020008;
	        public static final int ic_menu_archive=0x7f020009;
	        public static final int ic_menu_delete=0x7f02000a;
	        public static final int ic_menu_help=0x7f02000b;
	        public static final int ic_menu_info_details=0x7f02000c;
	        public static final int ic_menu_preferences=0x7f02000d;
	        public static final int ic_menu_revert=0x7f02000e;
	        public static final int ic_menu_save=0x7f02000f;
	        public static final int ic_menu_search=0x7f020010;
	        public static final int ic_menu_twitter=0x7f020011;
	        public static final int ic_menu_update=0x7f020012;
	        public static final int ic_warning=0x7f020013;
	        public static final int ic_warning_32=0x7f020014;
	        public static final int icon=0x7f020015;
	        public static final int icon_auto=0x7f020016;
	        public static final int icon_skip=0x7f020017;
	        public static final int logo=0x7f020018;
	        public static final int logo2=0x7f020019;
	        public static final int menu_bg=0x7f02001a;
	        public static final int menu_check=0x7f02001b;
	        public static final int menu_debug=0x7f02001c;
	        public static final int menu_delete=0x7f02001d;
	        public static final int menu_help=0x7f02001e;
	        public static final int menu_info=0x7f02001f;
	        public static final int menu_load=0x7f020020;
	        public static final int menu_more=0x7f020021;
	        public static final int menu_return=0x7f020022;
	        public static final int menu_save=0x7f020023;
	        public static final int menu_setting=0x7f020024;
	        public static final int menu_twitter=0x7f020025;
	        public static final int noimage=0x7f020026;
	        public static final int select=0x7f020027;
	        public static final int select2=0x7f020028;
	        public static final int speaker=0x7f020029;
	        public static final int thum_mask=0x7f02002a;
	        public static final int thum_mask2=0x7f02002b;
	        public static final int title=0x7f02002c;
	        public static final int tm_album=0x7f02002d;
	        public static final int tm_end=0x7f02002e;
	        public static final int tm_lerni=0x7f02002f;
	        public static final int tm_load=0x7f020030;
	        public static final int tm_music=0x7f020031;
	        public static final int tm_option=0x7f020032;
	        public static final int tm_site=0x7f020033;
	        public static final int tm_start=0x7f020034;
	        public static final int tm_upgrade=0x7f020035;
	        public static final int translucent_background=0x7f020043;
	        public static final int trial=0x7f020036;
	        public static final int twitter_01=0x7f020037;
	        public static final int twitter_02=0x7f020038;
	        public static final int twitter_02_1=0x7f020039;
	        public static final int twitter_03=0x7f02003a;
	        public static final int twitter_login=0x7f02003b;
	        public static final int twitter_logout=0x7f02003c;
	        public static final int white=0x7f02003d;
	        public static final int win_mes0=0x7f02003e;
	        public static final int win_mes1=0x7f02003f;
	        public static final int win_name0=0x7f020040;
	        public static final int win_wait0=0x7f020041;
	        public static final int xml_close_button=0x7f020042;
	}
	public static final class color {
	    public static final int translucent_color=0x7f050000;
	}
	public static final class attr {
		
	}
	
}
