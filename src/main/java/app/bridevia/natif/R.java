package app.bridevia.natif;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099697;

    public static int iconBackground = 2131099769;

    public static int splashscreen_background = 2131100612;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icon = 2131230839;

    public static int ic_bulle_bridevia = 2131230960;

    public static int ic_launcher_background = 2131230973;

    public static int rn_edit_text_material = 2131231140;

    public static int splashscreen_logo = 2131231147;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_background = 2131755009;

    public static int ic_launcher_foreground = 2131755010;

    public static int ic_launcher_monochrome = 2131755011;

    public static int ic_launcher_round = 2131755012;
  }

  public static final class raw {
    private raw() {}

    public static int assets_sons_alerte = 2131886080;

    public static int assets_sons_envoye = 2131886081;

    public static int assets_sons_ouvert = 2131886082;

    public static int assets_sons_recu = 2131886083;

    public static int keep = 2131886085;

    public static int bridevia_alerte = 2131886086;

    public static int bridevia_recu = 2131886087;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951645;

    public static int gcm_defaultSenderId = 2131951797;

    public static int google_api_key = 2131951798;

    public static int google_app_id = 2131951799;

    public static int google_crash_reporting_api_key = 2131951800;

    public static int google_storage_bucket = 2131951801;

    public static int project_id = 2131951939;

    public static int react_native_dev_server_ip = 2131951941;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017792;
  }
}
