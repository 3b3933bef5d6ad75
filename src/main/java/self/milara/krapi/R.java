package self.milara.krapi;

public final class R {
    public static final class xml {
        public static final int krapi_complex_function=0x7f060001;
        public static final int krapi_derivative_one=0x7f060002;
        public static final int krapi_diffequation_one=0x7f060003;
        public static final int krapi_equation_many=0x7f060004;
        public static final int krapi_equation_one=0x7f060005;
        public static final int krapi_integral_definite=0x7f060006;
        public static final int krapi_integral_indefinite=0x7f060007;
        public static final int krapi_limit_function=0x7f060008;
    }
    public static final class style {
        public static final int krapi_example=0x7f0b0156;
    }
    public static final class string {
        public static final int action_examples=0x7f080039;
        public static final int action_settings=0x7f08003a;
        public static final int ads_banner_bottom=0x7f08005e;
        public static final int ads_banner_top=0x7f08005f;
        public static final int ads_device_id=0x7f080060;
        public static final int ads_interstitial=0x7f080061;
        public static final int arrow_sym=0x7f080063;
        public static final int button_cancel=0x7f08003b;
        public static final int button_ok=0x7f08003c;
        public static final int choicer_title=0x7f08003d;
        public static final int complex_app_name=0x7f080056;
        public static final int complex_example=0x7f08006b;
        public static final int derivative_app_name=0x7f08003e;
        public static final int derivative_example=0x7f08006f;
        public static final int diffequation_app_name=0x7f08003f;
        public static final int diffsolve_example=0x7f080070;
        public static final int drawer_close=0x7f080071;
        public static final int drawer_open=0x7f080072;
        public static final int enter_my_expression=0x7f080040;
        public static final int equation_app_name=0x7f080041;
        public static final int erd_message=0x7f080057;
        public static final int erd_no_thanks=0x7f080058;
        public static final int erd_rate_now=0x7f080059;
        public static final int erd_remind_me_later=0x7f08005a;
        public static final int erd_title=0x7f08005b;
        public static final int err_invalid_input=0x7f080042;
        public static final int err_try_again=0x7f080043;
        public static final int example_field=0x7f080073;
        public static final int info_choicer=0x7f080044;
        public static final int info_choicer_back=0x7f080045;
        public static final int info_in_progress=0x7f080046;
        public static final int info_starting=0x7f080047;
        public static final int integral_app_name=0x7f080048;
        public static final int integral_example=0x7f080077;
        public static final int krapi_base_pod=0x7f080078;
        public static final int krapi_base_url=0x7f080079;
        public static final int krapi_format=0x7f08007a;
        public static final int krapi_graph_format=0x7f08007b;
        public static final int krapi_lang=0x7f080050;
        public static final int krapi_secret_key=0x7f08007c;
        public static final int krapi_user_agent=0x7f08007d;
        public static final int krapi_version=0x7f08007e;
        public static final int limit_app_name=0x7f080049;
        public static final int limit_example=0x7f08007f;
        public static final int long_err_try_again=0x7f08004a;
        public static final int manyequations_app_name=0x7f08004b;
        public static final int noads_button=0x7f08005c;
        public static final int plus_equation=0x7f08004c;
        public static final int server_error=0x7f08004d;
        public static final int share_body_prefix=0x7f080051;
        public static final int share_host=0x7f080052;
        public static final int share_mimetype=0x7f080084;
        public static final int share_path=0x7f080053;
        public static final int share_scheme=0x7f080054;
        public static final int share_subject=0x7f080055;
        public static final int share_title=0x7f080085;
        public static final int show_limits=0x7f08004e;
        public static final int solve_1_example=0x7f080086;
        public static final int solve_2_example=0x7f080087;
        public static final int solve_button=0x7f08004f;
        public static final int solve_example=0x7f080088;
    }
    public static final class mipmap {
        public static final int ic_action_backspace=0x7f030000;
        public static final int ic_browser_button=0x7f030001;
        public static final int ic_complex_button=0x7f030002;
        public static final int ic_derivative_button=0x7f030003;
        public static final int ic_diffequation_button=0x7f030004;
        public static final int ic_equation_button=0x7f030005;
        public static final int ic_integral_button=0x7f030006;
        public static final int ic_share_button=0x7f030008;
    }
    public static final class layout {
        public static final int image_subpod=0x7f040026;
        public static final int pod=0x7f040045;
        public static final int session=0x7f040049;
        public static final int text_subpod=0x7f04004b;
    }
    public static final class integer {
        public static final int krapi_checker_attempts=0x7f0c0007;
        public static final int krapi_checker_timeout=0x7f0c0008;
        public static final int krapi_conn_timeout=0x7f0c0009;
        public static final int krapi_img_width=0x7f0c000a;
        public static final int krapi_rendering_choices_pretty_lim=0x7f0c000b;
        public static final int krapi_rendering_pretty_lim=0x7f0c000c;
    }
    public static final class id {
        public static final int browser_button=0x7f0f00bf;
        public static final int close_session=0x7f0f00c1;
        public static final int pod=0x7f0f00bc;
        public static final int pod_title=0x7f0f00bd;
        public static final int session=0x7f0f00c2;
        public static final int session_num=0x7f0f00be;
        public static final int share_button=0x7f0f00c0;
        public static final int subpod_image=0x7f0f0092;
        public static final int subpod_text=0x7f0f00c3;
    }
    public static final class drawable {
        public static final int ic_action_collapse=0x7f02006a;
        public static final int ic_action_expand=0x7f02006b;
        public static final int ic_remove_session=0x7f020084;
    }
    public static final class bool {
        public static final int krapi_choicer=0x7f09000a;
        public static final int krapi_use_unicode=0x7f09000b;
        public static final int show_ads=0x7f09000c;
        public static final int show_share=0x7f090000;
    }
    public static final class array {
        public static final int krapi_avail_pods=0x7f0d0000;
        public static final int krapi_fields=0x7f0d0001;
    }
}
