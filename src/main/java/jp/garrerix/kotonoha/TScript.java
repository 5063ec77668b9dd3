/*
 * Runs a line-based scene script. loadScript reads a file into scriptSource, and each call to tick
 * uses analysis to classify the next line, then dispatches '#' commands to layer, sound, flag,
 * flow and UI handlers. It keeps reading lines until a command or a message must pause, then
 * returns. Pauses carry over between ticks through syncList, syncWait, movieWait, mesWait and
 * mesShakeWait, which tick checks before reading further. Conditions and arithmetic go through
 * divideExpression, traverseTree and the two stack arrays. Commands given with #delay wait in
 * delayList until tickDelay runs them when due, or flashDelay runs them all at once.
 */
package jp.garrerix.kotonoha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TScript {
    /**
     * comBGM puts this prefix and suffix around the script's name, so "#bgm town" plays
     * "bgm/town.snd".
     */
    public static final String BGMPath = "bgm/";
    public static final String BGMExt = ".snd";
    /**
     * comSE builds its path the same way: "#se chime" gives "se/chime.snd".
     */
    public static final String SEPath = "se/";
    public static final String SEExt = ".snd";
    public static final String VoicePath = "voice";
    public static final String VoiceExt = ".snd";

    private static final String EVPath = "ev/";
    private static final String BGPath = "bg/";
    private static final String CGPath = "cg/";
    /**
     * loadScript and decidedSelectMenu put these around a bare script name, so "main" becomes
     * "script/main.src".
     */
    static final String ScriptPath = "script/";
    /**
     * loadInitialScript loads this name, which resolves to "script/initial.src".
     */
    private static final String InitialScriptFileName = "initial";
    static final String ScriptExt = ".src";
    /**
     * These are the result codes of analysis. tick dispatches ScCommand lines as commands and
     * shows the four message codes as text. ScNone and ScComment make the do-while loop read the
     * next line.
     */
    private static final int ScCommand = 2;
    private static final int ScComment = 1;
    private static final int ScMessage = 3;
    /**
     * The NoWait variants come from a '+' terminator line. They make tick pass false to setText
     * and set voiceNoCut. The Add variants come from a doubled marker ("**" or "++") and log an
     * empty history marker instead of "#".
     */
    private static final int ScMessageNoWait = 4;
    private static final int ScMessageAdd = 5;
    private static final int ScMessageAddNoWait = 6;
    private static final int ScNone = 0;
    /**
     * This is the capacity of stackTree and stackPolish. The push methods never check it, so an
     * expression tree with more than 64 nodes throws ArrayIndexOutOfBoundsException.
     */
    private static final int StackSize = 64;
    /**
     * Pairs by index with ColorValueTable; both hold nine entries.
     */
    private static final String[] ColorNameTable = {
            "black", "blue", "gray", "green", "red", "white",
            "yellow", "purple", "aqua"};
    private static final int[] ColorValueTable = {
            0xff000000, 0xff0000ff, 0xff808080, 0xff00ff00, 0xffff0000,
            0xffffffff, 0xffffff00, 0xffff00ff, 0xff00ffff};
    /**
     * Pairs by index with WipeValueTable; both tables hold 27 entries. For example, "shake" at
     * index 24 pairs with 29.
     */
    private static final String[] WipeNameTable = {
            "flash", "fade"
            , "htblind", "hbblind", "vlblind", "vrblind"
            , "ttob", "btot", "ltor", "rtol"
            , "hin", "hout", "vin", "vout"
            , "hshutter", "vshutter"
            , "boxin", "boxout"
            , "rrotate", "lrotate"
            , "scrollup", "scrolldown", "scrollleft", "scrollright"
            , "shake", "shakev", "shakeh"};
    private static final int[] WipeValueTable = {
            1, 2
            , 5, 6, 7, 8
            , 9, 10, 11, 12
            , 13, 14, 15, 16
            , 17, 18
            , 19, 20
            , 21, 22
            , 23, 24, 25, 26
            , 29, 30, 31};
    /**
     * excgvx and excgvy pair by index into ten x/y offsets; index 1 gives (-200, 0) and index 9
     * gives (0, -300).
     */
    private static final int[] excgvx = {
            0, -200, +200, 0, 0, -30, +30, 0, 0, 0
    };
    private static final int[] excgvy = {
            0, 0, 0, -150, +150, 0, 0, -20, +20, -300
    };
    /**
     * analysisFlag sets one of these types from a token's first character, and getFlag and setFlag
     * branch on them. setFlag writes only the Global, TitleMenu and Local types, so it ignores a
     * destination of type Key or Value.
     */
    private static final int FlagTypeGlobal = 0;
    private static final int FlagTypeTitleMenu = 1;
    private static final int FlagTypeLocal = 2;
    /**
     * With this type, the flag is looked up by its full "$" name as a string, global first and
     * then local, and parsed as an int.
     */
    private static final int FlagTypeKey = 4;
    /**
     * With this type, index holds the value itself, and getFlag returns it unchanged.
     */
    private static final int FlagTypeValue = 5;
    private static final int MessageEndCodeNormal = 0;
    private static final int MessageEndCodeContinue = 1;
    /**
     * This is the duration in milliseconds passed to vibrate when #select, #fselect or "#map
     * start" runs.
     */
    private static final int VibrateCount = 500;
    private static final int SaveTitleLength = 18;
    /**
     * Set for each '#' line to the line index, a newline, then the raw line. For example, it
     * becomes "12\n#wait 500".
     */
    public String analysedScript;
    /**
     * Set by #setselect. decidedSelectMenu uses it as the slot for addSelectFlag.
     */
    public int selectNo;
    /**
     * Holds an absolute System.currentTimeMillis() deadline. #wait, #wait2 and "#timer wait" set
     * it just before switching the phase.
     */
    public long scriptWaitTimer;
    /**
     * Keyed transition presets filled in the constructor, each holding start/end position, scale
     * and opacity plus a duration.
     */
    public Map<String, TTransParams> tTransParams;
    /**
     * #savemessage with exactly one argument stores that argument here; any other argument count
     * clears it to null.
     */
    public String saveMessage;
    /**
     * Set whenever a message is shown or a window show/hide reports true. tick returns early while
     * tMessageBeta.isBusy() holds and clears this once it doesn't.
     */
    boolean mesWait;
    /**
     * The Context given to the constructor, cast to Avg. Every subsystem this class drives is
     * reached through it.
     */
    private Avg avg;
    private boolean animationSet = false;
    private String BGExt = ".jpg";
    private String CGExt = ".png";
    private int messageEndCode;
    /**
     * traverseTree pushes node strings here. checkExpression and getExpression pop them and push
     * integer results onto stackPolish. Both pointers reset to 0 at the start of each evaluation.
     */
    private String[] stackTree = new String[StackSize];
    private int stackTreePointer;
    private int[] stackPolish = new int[StackSize];
    private int stackPolishPointer;
    /**
     * The lines of the loaded script. analysis, gotoLabel, gotoEndif, gotoElse, setSelectMenu and
     * initializeKidoku all index it directly.
     */
    private List<String> scriptSource;
    private String scriptName;
    /**
     * tick captures scriptNameSave and scriptCounterSave at the top of each loop pass, before
     * analysis advances. Commands such as #next, #call and #savepoint therefore store the position
     * of the command line itself.
     */
    private String scriptNameSave;
    /**
     * This is the index of the next line analysis reads. tick stops early once it reaches
     * scriptSource.size().
     */
    private int scriptCounter;
    private int scriptCounterSave;
    /**
     * loadScript clears this; nothing shown sets it, and isLoading returns it.
     */
    private boolean scriptLoadingFlag;
    private int loadErrorCounter;
    private String scriptMessage;
    /**
     * Set by "#layer sync" without an id and by "#layer hide all|allchar ... sync". While it is
     * set, tick returns until no layer reports an action.
     */
    private boolean syncWait;
    /**
     * Set by "#movie2 wait2". tick then waits while tmovie2.isPlaying().
     */
    private boolean movieWait;
    /**
     * Set by the NoWait message variants. The next DPAD_CENTER press that flashes the message then
     * leaves the voice playing, and the flag resets after that one press.
     */
    private boolean voiceNoCut;
    /**
     * Built by initializeKidoku. It maps the line index of each '*' or '+' line to a running
     * number used as the index into the kidoku flags for scriptName.
     */
    private SparseArray<Integer> kidokuPointerList = new SparseArray<Integer>();
    /**
     * Layer ids that tick waits on. Each id is removed once its layer stops reporting an action.
     */
    private List<String> syncList = new ArrayList<String>();
    /**
     * While this is set, tick returns as long as the message window shakes. loadScript clears it.
     */
    private boolean mesShakeWait;
    /**
     * Tokens of the last '#' line, lower-cased, with the command word first and the '#' removed.
     */
    private String scriptCommand[];
    /**
     * Options built by setSelectMenu, holding only the shown ones. decidedSelectMenu indexes this
     * array.
     */
    private Select[] select;
    private static final String[] RandomWipe = {
            "rule_blind", "rule_y_blind", "rule_center", "rule_y_center"
            , "rule_top", "rule_bottom", "rule_right", "rule_right2", "rule_right3", "rule_left", "rule_left2", "rule_left3"
            , "rule_circle", "rule_circle2", "rule_circle3"
            , "rule_clock", "rule_clock2"
            , "rule_fractal", "rule_kousi", "rule_kousi2"
            , "rule_light", "rule_light2"
            , "rule_rotate"};
    /**
     * #timer reset sets this to the current time and #timer end sets it back to 0. flashDelay does
     * nothing while it is nonzero.
     */
    private long timerwait = 0;
    /**
     * Offsets by mode name for "#layer show" and for single-layer "#layer hide". A show starts the
     * layer at the target plus the offset and animates it to the target. For example, "→" starts a
     * layer meant for x=400 at x=200. A hide moves by the negated offset. Unknown modes fall back
     * to "fade".
     */
    private final Map<String, TPoint> ShowLayerMap = new HashMap<String, TPoint>() {
        {
            put("notime", new TPoint(0, 0));
            put("fade", new TPoint(0, 0));
            put("→", new TPoint(-200, 0));
            put("←", new TPoint(200, 0));
            put("↓", new TPoint(0, -150));
            put("↑", new TPoint(0, +150));
            put("→→", new TPoint(-30, 0));
            put("←←", new TPoint(30, 0));
            put("↓↓", new TPoint(0, -20));
            put("↑↑", new TPoint(0, +20));
            put("fall", new TPoint(0, 0));
        }
    };
    /**
     * "#layer set" looks up the resolved image name here and, when it is a key, replaces it with
     * the mapped short name before building the "img/" or "chr/" path.
     */
    private final Map<String, String> FileTable = new HashMap<String, String>() {
        {
            put("wy_apenau^_mi_ekiris_s^i_postkuris_min000", "wy_000");
            put("wy_apenau^_mi_ekiris_s^i_postkuris_min010", "wy_001");
            put("wy_apenau^_mi_ekiris_s^i_postkuris_min100", "wy_002");
            put("wy_apenau^_mi_ekiris_s^i_postkuris_min110", "wy_003");
            put("wy_baldau^_li_reveos_tien_c^i000", "wy_004");
            put("wy_baldau^_li_reveos_tien_c^i100", "wy_005");
            put("wy_bonvolu_diri_al_mi_c^ion_pri_la_akcidento000", "wy_006");
            put("wy_bonvolu_diri_al_mi_c^ion_pri_la_akcidento100", "wy_007");
            put("wy_bonvolu_elekti_viandon_aux_fisxon000", "wy_008");
            put("wy_bonvolu_elekti_viandon_aux_fisxon100", "wy_009");
            put("wy_c^iam_li_sidigas_apud_la_sian_hundon000", "wy_010");
            put("wy_c^iam_li_sidigas_apud_la_sian_hundon001", "wy_011");
            put("wy_c^iam_li_sidigas_apud_la_sian_hundon010", "wy_012");
            put("wy_c^iam_li_sidigas_apud_la_sian_hundon011", "wy_013");
            put("wy_c^iam_li_sidigas_apud_la_sian_hundon100", "wy_014");
            put("wy_c^iam_li_sidigas_apud_la_sian_hundon101", "wy_015");
            put("wy_c^iam_li_sidigas_apud_la_sian_hundon110", "wy_016");
            put("wy_c^iam_li_sidigas_apud_la_sian_hundon111", "wy_017");
            put("wy_c^u_ankau^_s^i_estas_via_amiko000", "wy_018");
            put("wy_c^u_ankau^_s^i_estas_via_amiko010", "wy_019");
            put("wy_c^u_ankau^_s^i_estas_via_amiko100", "wy_020");
            put("wy_c^u_ankau^_s^i_estas_via_amiko110", "wy_021");
            put("wy_estu_silenta_c^ar_s^i_dormas000", "wy_022");
            put("wy_estu_silenta_c^ar_s^i_dormas100", "wy_023");
            put("wy_gxis_morgau^000", "wy_024");
            put("wy_gxis_morgau^100", "wy_025");
            put("wy_hierau^_mi_vidis_s^in000", "wy_026");
            put("wy_hierau^_mi_vidis_s^in100", "wy_027");
            put("wy_hodiau^_estas_bona_vetero000", "wy_028");
            put("wy_hodiau^_estas_bona_vetero100", "wy_029");
            put("wy_ili_vizitis_min_sed_mi_estas_for_por_ac^etado000", "wy_030");
            put("wy_ili_vizitis_min_sed_mi_estas_for_por_ac^etado001", "wy_031");
            put("wy_ili_vizitis_min_sed_mi_estas_for_por_ac^etado010", "wy_032");
            put("wy_ili_vizitis_min_sed_mi_estas_for_por_ac^etado011", "wy_033");
            put("wy_ili_vizitis_min_sed_mi_estas_for_por_ac^etado100", "wy_034");
            put("wy_ili_vizitis_min_sed_mi_estas_for_por_ac^etado101", "wy_035");
            put("wy_ili_vizitis_min_sed_mi_estas_for_por_ac^etado110", "wy_036");
            put("wy_ili_vizitis_min_sed_mi_estas_for_por_ac^etado111", "wy_037");
            put("wy_inter_mi_kaj_li_estas_muro000", "wy_038");
            put("wy_inter_mi_kaj_li_estas_muro010", "wy_039");
            put("wy_inter_mi_kaj_li_estas_muro100", "wy_040");
            put("wy_inter_mi_kaj_li_estas_muro110", "wy_041");
            put("wy_jam_mi_devas_ekiri000", "wy_042");
            put("wy_jam_mi_devas_ekiri100", "wy_043");
            put("wy_kiam_vi_iros_al_la_biblioteko000", "wy_044");
            put("wy_kiam_vi_iros_al_la_biblioteko100", "wy_045");
            put("wy_kia_estas_s^ia_koncerto_hierau^000", "wy_046");
            put("wy_kia_estas_s^ia_koncerto_hierau^100", "wy_047");
            put("wy_kiel_vi_volas_mang^i_panon000", "wy_048");
            put("wy_kiel_vi_volas_mang^i_panon100", "wy_049");
            put("wy_kie_en_la_stacidomo_vi_nun_estas000", "wy_050");
            put("wy_kie_en_la_stacidomo_vi_nun_estas010", "wy_051");
            put("wy_kie_en_la_stacidomo_vi_nun_estas100", "wy_052");
            put("wy_kie_en_la_stacidomo_vi_nun_estas110", "wy_053");
            put("wy_kiom_kostas_la_floraro000", "wy_054");
            put("wy_kiom_kostas_la_floraro100", "wy_055");
            put("wy_kion_vi_ricevis_de_s^i000", "wy_056");
            put("wy_kion_vi_ricevis_de_s^i010", "wy_057");
            put("wy_kion_vi_ricevis_de_s^i100", "wy_058");
            put("wy_kion_vi_ricevis_de_s^i110", "wy_059");
            put("wy_kio_estas_tio000", "wy_060");
            put("wy_kio_estas_tio100", "wy_061");
            put("wy_kredu_vin_mem000", "wy_062");
            put("wy_kredu_vin_mem010", "wy_063");
            put("wy_kredu_vin_mem100", "wy_064");
            put("wy_kredu_vin_mem110", "wy_065");
            put("wy_krom_mi_neniu_levis_la_manon000", "wy_066");
            put("wy_krom_mi_neniu_levis_la_manon010", "wy_067");
            put("wy_krom_mi_neniu_levis_la_manon100", "wy_068");
            put("wy_krom_mi_neniu_levis_la_manon110", "wy_069");
            put("wy_lau^_mi_s^i_kolerig^os000", "wy_070");
            put("wy_lau^_mi_s^i_kolerig^os100", "wy_071");
            put("wy_la_hundo_haltis_c^e_la_pordo000", "wy_072");
            put("wy_la_hundo_haltis_c^e_la_pordo010", "wy_073");
            put("wy_la_hundo_haltis_c^e_la_pordo100", "wy_074");
            put("wy_la_hundo_haltis_c^e_la_pordo110", "wy_075");
            put("wy_la_kato_sidas_sur_la_tablo000", "wy_076");
            put("wy_la_kato_sidas_sur_la_tablo100", "wy_077");
            put("wy_malgrau^_la_pluvo_vi_iris_promeni000", "wy_078");
            put("wy_malgrau^_la_pluvo_vi_iris_promeni010", "wy_079");
            put("wy_malgrau^_la_pluvo_vi_iris_promeni100", "wy_080");
            put("wy_malgrau^_la_pluvo_vi_iris_promeni110", "wy_081");
            put("wy_mia_kato_dormas_sub_la_sofo000", "wy_082");
            put("wy_mia_kato_dormas_sub_la_sofo100", "wy_083");
            put("wy_mi_estas_tre_felic^a_pro_via_vizito000", "wy_084");
            put("wy_mi_estas_tre_felic^a_pro_via_vizito010", "wy_085");
            put("wy_mi_estas_tre_felic^a_pro_via_vizito100", "wy_086");
            put("wy_mi_estas_tre_felic^a_pro_via_vizito110", "wy_087");
            put("wy_mi_falis_pro_frostig^o_de_la_vojo000", "wy_088");
            put("wy_mi_falis_pro_frostig^o_de_la_vojo100", "wy_089");
            put("wy_mi_iris_al_la_kuirejo_tra_la_salono000", "wy_090");
            put("wy_mi_iris_al_la_kuirejo_tra_la_salono100", "wy_091");
            put("wy_mi_iris_al_la_panejo_anstatau^_vi000", "wy_092");
            put("wy_mi_iris_al_la_panejo_anstatau^_vi100", "wy_093");
            put("wy_mi_iris_promeni_je_la_sepa_horo_matene000", "wy_094");
            put("wy_mi_iris_promeni_je_la_sepa_horo_matene100", "wy_095");
            put("wy_mi_j^us_pringadis_la_c^ambron000", "wy_096");
            put("wy_mi_j^us_pringadis_la_c^ambron100", "wy_097");
            put("wy_mi_kaj_s^i_ludis_ekster_la_biblioteko000", "wy_098");
            put("wy_mi_kaj_s^i_ludis_ekster_la_biblioteko100", "wy_099");
            put("wy_mi_laboras_kun_s^i000", "wy_100");
            put("wy_mi_laboras_kun_s^i100", "wy_101");
            put("wy_mi_legas_la_libron_plu000", "wy_102");
            put("wy_mi_legas_la_libron_plu100", "wy_103");
            put("wy_mi_ne_komprenas_kial_s^i_diris_tiel000", "wy_104");
            put("wy_mi_ne_komprenas_kial_s^i_diris_tiel100", "wy_105");
            put("wy_mi_pagis_monon_kaj_vi_akiris_liberon000", "wy_106");
            put("wy_mi_pagis_monon_kaj_vi_akiris_liberon100", "wy_107");
            put("wy_mi_pensis_dau^re_dum_la_kurado000", "wy_108");
            put("wy_mi_pensis_dau^re_dum_la_kurado010", "wy_109");
            put("wy_mi_pensis_dau^re_dum_la_kurado100", "wy_110");
            put("wy_mi_pensis_dau^re_dum_la_kurado110", "wy_111");
            put("wy_mi_scias_al_kiu_s^i_telefonis000", "wy_112");
            put("wy_mi_scias_al_kiu_s^i_telefonis100", "wy_113");
            put("wy_mi_senesperig^is_pro_la_tro_malalta_takso000", "wy_114");
            put("wy_mi_senesperig^is_pro_la_tro_malalta_takso100", "wy_115");
            put("wy_mi_skribis_leteron_per_la_plumo_de_mia_patro000", "wy_116");
            put("wy_mi_skribis_leteron_per_la_plumo_de_mia_patro100", "wy_117");
            put("wy_mi_surprizigis_pro_tio_ke_sxi_povas_ludi_pianon000", "wy_118");
            put("wy_mi_surprizigis_pro_tio_ke_sxi_povas_ludi_pianon100", "wy_119");
            put("wy_mi_trinkis_tason_da_kafo000", "wy_120");
            put("wy_mi_trinkis_tason_da_kafo100", "wy_121");
            put("wy_mi_tuj_venos000", "wy_122");
            put("wy_mi_tuj_venos100", "wy_123");
            put("wy_mi_volas_dormi_almenau^_kvin_horojn000", "wy_124");
            put("wy_mi_volas_dormi_almenau^_kvin_horojn010", "wy_125");
            put("wy_mi_volas_dormi_almenau^_kvin_horojn100", "wy_126");
            put("wy_mi_volas_dormi_almenau^_kvin_horojn110", "wy_127");
            put("wy_mi_volas_trinki_nek_teon_nek_kafon000", "wy_128");
            put("wy_mi_volas_trinki_nek_teon_nek_kafon100", "wy_129");
            put("wy_morgau^_estos_serene000", "wy_130");
            put("wy_morgau^_estos_serene100", "wy_131");
            put("wy_ni_ja_nun_ekiros_al_la_tokio000", "wy_132");
            put("wy_ni_ja_nun_ekiros_al_la_tokio010", "wy_133");
            put("wy_ni_ja_nun_ekiros_al_la_tokio100", "wy_134");
            put("wy_ni_ja_nun_ekiros_al_la_tokio110", "wy_135");
            put("wy_ni_paroladis_c^irkau^_kvin_horojn000", "wy_136");
            put("wy_ni_paroladis_c^irkau^_kvin_horojn010", "wy_137");
            put("wy_ni_paroladis_c^irkau^_kvin_horojn100", "wy_138");
            put("wy_ni_paroladis_c^irkau^_kvin_horojn110", "wy_139");
            put("wy_se_mi_havas_au^tomobilon000", "wy_140");
            put("wy_se_mi_havas_au^tomobilon010", "wy_141");
            put("wy_se_mi_havas_au^tomobilon100", "wy_142");
            put("wy_se_mi_havas_au^tomobilon110", "wy_143");
            put("wy_se_vi_estus_ang^elo000", "wy_144");
            put("wy_se_vi_estus_ang^elo010", "wy_145");
            put("wy_se_vi_estus_ang^elo100", "wy_146");
            put("wy_se_vi_estus_ang^elo110", "wy_147");
            put("wy_s^i_ankorau^_dormas000", "wy_148");
            put("wy_s^i_ankorau^_dormas100", "wy_149");
            put("wy_s^i_atendas_vin_antau^_la_domo000", "wy_150");
            put("wy_s^i_atendas_vin_antau^_la_domo010", "wy_151");
            put("wy_s^i_atendas_vin_antau^_la_domo100", "wy_152");
            put("wy_s^i_atendas_vin_antau^_la_domo110", "wy_153");
            put("wy_s^i_estas_la_plej_aminda_en_la_klaso000", "wy_154");
            put("wy_s^i_estas_la_plej_aminda_en_la_klaso100", "wy_155");
            put("wy_s^i_estas_pli_juma_ol_vi000", "wy_156");
            put("wy_s^i_estas_pli_juma_ol_vi010", "wy_157");
            put("wy_s^i_estas_pli_juma_ol_vi100", "wy_158");
            put("wy_s^i_estas_pli_juma_ol_vi110", "wy_159");
            put("wy_s^i_iris_de_la_tokio_g^is_la_kamakuro000", "wy_160");
            put("wy_s^i_iris_de_la_tokio_g^is_la_kamakuro010", "wy_161");
            put("wy_s^i_iris_de_la_tokio_g^is_la_kamakuro100", "wy_162");
            put("wy_s^i_iris_de_la_tokio_g^is_la_kamakuro110", "wy_163");
            put("wy_s^i_kuiras_por_vi000", "wy_164");
            put("wy_s^i_kuiras_por_vi100", "wy_165");
            put("wy_s^i_trinkigis_ambau^_sukojn_al_mi000", "wy_166");
            put("wy_s^i_trinkigis_ambau^_sukojn_al_mi100", "wy_167");
            put("wy_vi_lavoradas_kvankam_vi_ne_fartas_bone000", "wy_168");
            put("wy_vi_lavoradas_kvankam_vi_ne_fartas_bone010", "wy_169");
            put("wy_vi_lavoradas_kvankam_vi_ne_fartas_bone100", "wy_170");
            put("wy_vi_lavoradas_kvankam_vi_ne_fartas_bone110", "wy_171");
            put("wy_vi_skribas_leteron_sen_vortaro000", "wy_172");
            put("wy_vi_skribas_leteron_sen_vortaro100", "wy_173");
        }
    };
    /**
     * Pending #delay commands, each holding a copy of its tokens and an absolute due time.
     * tickDelay and flashDelay remove entries as they run.
     */
    private List<delayClass> delayList = new ArrayList<delayClass>();
    /**
     * loadScript clears this. While it is set, a message does not update the saved name and
     * counter in the status.
     */
    private boolean delayFlag;
    private int delayTime;

    /**
     * Requires the Context to be an Avg instance; any other Context throws ClassCastException.
     * When settings.fileExtIsImg is set, BGExt and CGExt become ".img" before the transition table
     * is built.
     */
    public TScript(Context context) {
        avg = (Avg) context;
        if (((Avg) context).settings.fileExtIsImg) {
            BGExt = ".img";
            CGExt = ".img";
        }

        // Arguments follow the TTransParams constructor order. For example, "出右" starts at x=100,
        // ends at x=0 and fades opacity from 0 to 255 over 300 ms. Entries in the second group
        // start at the rest position and end at the offset, with opacity going from 255 to 0.
        tTransParams = new HashMap<String, TTransParams>()
        {{
                //開始x：終了x：開始y：終了y：開始拡大率x：終了拡大率x：開始拡大率y：終了拡大率y：開始不透明度：終了不透明度：時間
                put("出右", new TTransParams( 100, 0,  0, 0, 0f, 0f, 0f, 0f,   0,   255,  300));
                put("出右速", new TTransParams( 100, 0,  0, 0, 1f, 1f, 1f, 1f,   0,   255,  150));
                put("出右遅", new TTransParams( 100, 0,  0, 0, 1f, 1f, 1f, 1f,   0,   255,  800));
                put("出右下", new TTransParams( 100, 0,100, 0, 1f, 1f, 1f, 1f,   0,   255, 1000));
                put("出左", new TTransParams(-100, 0,  0, 0, 1f, 1f, 1f, 1f,   0,   255,  300));
                put("出左速", new TTransParams(-100, 0,  0, 0, 1f, 1f, 1f, 1f,   0,   255,  150));
                put("出左遅", new TTransParams(-100, 0,  0, 0, 1f, 1f, 1f, 1f,   0,   255,  800));
                put("出左長", new TTransParams(-300, 0,  0, 0, 1f, 1f, 1f, 1f,   0,   255,  300));
                put("出左下", new TTransParams(-100, 0,100, 0, 1f, 1f, 1f, 1f,   0,   255, 1000));
                put("出上", new TTransParams(   0, 0,-100, 0, 1f, 1f, 1f, 1f,   0,   255,  300));
                put("出上速", new TTransParams(   0, 0,-100, 0, 1f, 1f, 1f, 1f,   0,   255,  150));
                put("出下", new TTransParams(   0, 0, 100, 0, 1f, 1f, 1f, 1f,   0,   255,  300));
                put("出下速", new TTransParams(   0, 0, 100, 0, 1f, 1f, 1f, 1f,   0,   255,  150));
                put("出下遅", new TTransParams(   0, 0, 100, 0, 1f, 1f, 1f, 1f,   0,   255,  800));
                put("出前", new TTransParams(   0, 0,   0, 0, 1.1f, 1f, 1.1f, 1f, 0, 255,  500));
                put("出前右", new TTransParams(   100, 0,   0, 0, 1.1f, 1f, 1.1f, 1f, 0, 255,  500));
                put("出前左", new TTransParams(  -100, 0,   0, 0, 1.1f, 1f, 1.1f, 1f, 0, 255,  750));
                put("出奥", new TTransParams(   0, 0,   0, 0, 0.9f, 1f, 0.9f, 1f, 0, 255,  500));
                put("出奥遅", new TTransParams(   0, 0,   0, 0, 0.9f, 1f, 0.9f, 1f, 0, 255,  500));
                put("出奥右", new TTransParams(   100, 0,   0, 0, 0.9f, 1f, 0.9f, 1f, 0, 255,  750));
                put("出奥右速", new TTransParams(   100, 0,   0, 0, 0.9f, 1f, 0.9f, 1f, 0, 255,  500));
                put("出奥左", new TTransParams(   -100, 0,   0, 0, 0.9f, 1f, 0.9f, 1f, 0, 255,  750));
                //順番逆転
                put("消右", new TTransParams( 0, 100, 0,   0, 1f, 1f, 1f, 1f, 255,   0,  300));
                put("消右速", new TTransParams( 0, 100, 0,   0, 1f, 1f, 1f, 1f, 255,   0,  150));
                put("消右遅", new TTransParams( 0, 100, 0,   0, 1f, 1f, 1f, 1f, 255,   0,  800));
                put("消右長", new TTransParams( 0, 300, 0,   0, 1f, 1f, 1f, 1f, 255,   0,  300));
                put("消右下", new TTransParams( 0, 100, 0, 100, 1f, 1f, 1f, 1f, 255,   0, 1000));
                put("消左", new TTransParams( 0,-100, 0,   0, 1f, 1f, 1f, 1f, 255,   0,  300));
                put("消左速", new TTransParams( 0,-100, 0,   0, 1f, 1f, 1f, 1f, 255,   0,  150));
                put("消左下", new TTransParams( 0,-100, 0, 100, 1f, 1f, 1f, 1f, 255,   0, 1000));
                put("消下", new TTransParams( 0,   0, 0, 100, 1f, 1f, 1f, 1f, 255,   0,  300));
                put("消下遅", new TTransParams( 0,   0, 0, 100, 1f, 1f, 1f, 1f, 255,   0,  800));
                put("消前", new TTransParams( 0,   0, 0,   0, 1f, 1.1f, 1f, 1.1f, 255,   0,  500));
                put("消前速", new TTransParams( 0,   0, 0,   0, 1f, 1.1f, 1f, 1.1f, 255,   0,  500));
                put("消前遅", new TTransParams( 0,   0, 0,   0, 1f, 1.1f, 1f, 1.1f, 255,   0,  750));
                put("消前右", new TTransParams( 0,   100, 0,   0, 1f, 1.1f, 1f, 1.1f, 255,   0,  750));
                put("消前左", new TTransParams( 0,   -100, 0,   0, 1f, 1.1f, 1f, 1.1f, 255,   0,  750));
                put("消奥", new TTransParams( 0,   0, 0,   0, 1f, 0.9f, 1f, 0.9f, 255,   0,  500));
                put("消奥遅", new TTransParams( 0,   0, 0,   0, 1f, 0.9f, 1f, 0.9f, 255,   0,  750));
                put("消奥右", new TTransParams( 0,   100, 0,   0, 1f, 0.9f, 1f, 0.9f, 255,   0,  750));
            }};
    }

    private void initialize() {
    }

    /**
     * Builds "script/<filename>.src" and asks tstorage for its lines. On success, it resets the
     * read position, kidoku table, every wait flag, syncList and delayFlag. On failure, it shows a
     * short Toast and leaves the previous scriptSource and scriptCounter in place. Returns whether
     * the load succeeded.
     */
    public boolean loadScript(String filename) {
        boolean ok = false;
        String path = ScriptPath + filename + ScriptExt;
        ScriptStatus status = avg.localdata.script.getStatus();
        // The status name is set before the load is tried, so after a failure it names the missing
        // file. nextScript, callScript and returnScript each restore the previous name when
        // loadScript returns false.
        status.setName(path);
        List<String> temp = avg.tstorage.loadScript(path);
        if (temp != null) {
            scriptSource = temp;
            scriptCounter = 0;
            scriptLoadingFlag = false;
            scriptName = filename;
            // This must run after scriptSource and scriptName are set, because initializeKidoku
            // reads both.
            initializeKidoku();
            syncWait = false;
            movieWait = false;
            mesWait = false;
            voiceNoCut = false;
            // Clears the layer ids from the previous script so that tick does not wait on layers
            // the new script never set.
            syncList.clear();
            mesShakeWait = false;
            delayFlag = false;
            ok = true;
        } else {
            Toast.makeText(avg, "file not found:" + path, Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    /**
     * The boolean result is dropped; a missing file only produces the Toast.
     */
    public void loadInitialScript() {
        loadScript(InitialScriptFileName);
    }

    public boolean isLoading() {
        return scriptLoadingFlag;
    }

    /**
     * No range check is made. A value at or past the end makes tick return at once, and a negative
     * value makes analysis fail on get().
     */
    public void setScriptCounter(int counter) {
        scriptCounter = counter;
    }

    public int getScriptCounter() {
        return scriptCounter;
    }

    /**
     * Returns 0 before any script has loaded.
     */
    public int getScriptSourceSize() {
        return scriptSource != null ? scriptSource.size() : 0;
    }

    /**
     * Reads from scriptCounter and classifies what it finds, always advancing the counter. Blank
     * lines return ScNone, ';' or '.' lines return ScComment, and '#' lines return ScCommand with
     * the lower-cased tokens in scriptCommand. Everything else is gathered into scriptMessage as a
     * message.
     */
    private int analysis() {
        // Finds the first character that is neither a space nor a tab. A line that is empty or
        // holds only whitespace returns ScNone and is consumed.
        int i;
        int length = scriptSource.get(scriptCounter).length();
        for (i = 0; i < length; i++) {
            char c = scriptSource.get(scriptCounter).charAt(i);
            if (' ' != c && '\t' != c) break;
        }
        if (i == length) {
            scriptCounter++;
            return ScNone;
        }
        char c = scriptSource.get(scriptCounter).charAt(i);
        if (';' == c || '.' == c) {
            scriptCounter++;
            return ScComment;
        }
        // The command branch splits the rest of the line on single spaces only; tabs stay inside
        // tokens.
        if ('#' == c) {
            boolean flag = false;
            String[] command = null;
            String line = scriptSource.get(scriptCounter);
            analysedScript = scriptCounter + "\n" + line;
            // Drops a trailing comment, so "#wait 500 ;pause" is tokenised as "#wait 500 ".
            int endofline = line.indexOf(';');
            if (0 < endofline)
                line = line.substring(0, endofline);
            // The first pass counts tokens. It starts at 1 and adds one at each non-space
            // character that follows a run of spaces, so "#wait 500" counts 2 and trailing spaces
            // add nothing.
            int count = 1;
            for (int j = i + 1; j < line.length(); j++) {
                if (flag) {
                    if (' ' != line.charAt(j)) {
                        count++;
                        flag = false;
                    }
                } else {
                    if (' ' == line.charAt(j))
                        flag = true;
                }
            }
            // Two passes let the array be sized exactly before it is filled.
            command = new String[count];
            flag = false;
            count = 0;
            int p = i + 1;
            // The second pass cuts a token at each space that ends a run of non-spaces, and p
            // marks the start of the next token. "#Layer Set bg" gives ["layer", "set", "bg"]. A
            // space right after '#' gives an empty first token.
            for (int j = i + 1; j < line.length(); j++) {
                if (flag) {
                    if (' ' != line.charAt(j)) {
                        p = j;
                        flag = false;
                    }
                } else {
                    if (' ' == line.charAt(j)) {
                        command[count++] = line.substring(p, j).toLowerCase();
                        flag = true;
                    }
                }
            }
            // When the line ends in a space, flag is still true and the last token was already
            // cut, so nothing more is added. Otherwise, the tail from p becomes the final token.
            if (!flag) {
                command[count++] = line.substring(p, line.length()).toLowerCase();
            }
            scriptCommand = command;
            scriptCounter++;
            return ScCommand;
        }
        // The message branch joins the current line and the following ones into scriptMessage
        // until a terminator, a blank line or a '#' line ends it.
        scriptMessage = "";
        int type = ScMessage;
        while (scriptCounter < scriptSource.size()) {
            String line = scriptSource.get(scriptCounter++);
            length = line.length();
            i = TF.skipSpace(line, 0);
            // A blank line ends the message with no marker, so the type stays ScMessage and the
            // blank line is consumed.
            if (i == length) {
                break;
            }
            c = line.charAt(i);
            // The '#' line is given back by stepping the counter back one, so the next analysis
            // call reads it as a command.
            if (c == '#') {
                scriptCounter--;
                break;
            }
            // Only ';' is skipped here. A line starting with '.' in the middle of a message is
            // added as text.
            if (c == ';') continue;
            // A '*' line ends the message and is consumed, and any text after the marker is
            // dropped. "**" selects ScMessageAdd, while a single '*' leaves ScMessage.
            if (c == '*') {
                if (++i < length) {
                    if (line.charAt(i) == '*')
                        type = ScMessageAdd;
                }
                break;
            }
            // A '+' line ends the message as ScMessageNoWait, and "++" gives ScMessageAddNoWait.
            if (c == '+') {
                type = ScMessageNoWait;
                i++;
                if (i < length) {
                    if (line.charAt(i) == '+')
                        type = ScMessageAddNoWait;
                }
                break;
            }
            // Lines are joined with no separator, so "ab" followed by "cd" shows as "abcd".
            scriptMessage += line.substring(i);
        }
        // When no text was gathered, for example a lone '*' line, the terminator is consumed and
        // the call returns ScNone.
        if (scriptMessage.length() == 0)
            return ScNone;
        return type;
    }

    /**
     * Runs one step of the script at currentTime, which layer handlers use as the animation start
     * time. It returns at once while any wait is active. Otherwise it reads lines until a command
     * or message ends the pass with break, or until the script ends, and then plays the sounds it
     * collected.
     */
    public void tick(long currentTime) {
        int result;
        if (scriptCounter >= scriptSource.size())
            return;
        // Checks the layer ids in order. Ids whose layers are idle are dropped, and the check
        // stops at the first layer still acting and returns. Ids after that one stay queued and
        // are not checked yet. With [a, b] where a is done and b is busy, a is removed and tick
        // returns.
        if (syncList.size() > 0) {
            boolean wait = false;
            // Finished ids are collected first and removed after the loop, because removing from
            // syncList while iterating it would throw ConcurrentModificationException.
            List<String> temp = new ArrayList<String>();
            for (String layerId : syncList) {
                if (avg.tCanvasDelta.isLayerAction(layerId)) {
                    wait = true;
                    break;
                }
                temp.add(layerId);
            }
            for (String layerId : temp) {
                syncList.remove(layerId);
            }
            if (wait)
                return;
        }
        // Unlike syncList, this waits until no layer at all reports an action.
        if (syncWait) {
            if (avg.tCanvasDelta.isLayerAction())
                return;
            else
                syncWait = false;
        }
        // movieWait is only checked when tmovie2 exists; otherwise it stays set and is ignored.
        if (avg.tmovie2 != null) {
            if (movieWait) {
                if (avg.tmovie2.isPlaying())
                    return;
                else
                    movieWait = false;
            }
        }
        // While the message is still printing, a DPAD_CENTER press flashes the rest of it. Other
        // keys are left for later, and tick returns either way.
        if (mesWait) {
            if (avg.tMessageBeta.isBusy()) {
                if (avg.tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                    avg.tKey.clear();
                    avg.tKey.clearKeyCode();
                    avg.tMessageBeta.flash();
                    // The voice is only stopped when it is playing and voice cut is enabled, but
                    // the recorded voice is cleared on every press unless voiceNoCut is set.
                    if (!voiceNoCut) {
                        if (avg.tmediaplayer.isPlayingVoice() && avg.globaldata.environment.getVoiceCut())
                            avg.tmediaplayer.stopVoice(false);
                        avg.localdata.script.setVoice(null);
                    }
                    voiceNoCut = false;
                }
                return;
            } else {
                mesWait = false;
            }
        }
        if (mesShakeWait) {
            if (avg.tCanvasDelta.isMessageWindowShake()) {
                return;
            } else {
                mesShakeWait = false;
            }
        }
        // Only the last #bgm and the last #se of each track seen in this pass are kept, and they
        // are played after the loop. Two #bgm lines in one pass therefore play only the second. se
        // holds track 0, or a plain #se, and se1 to se3 hold "ex" tracks 1 to 3.
        String bgm[] = null;
        String se[] = null;
        String se1[] = null, se2[] = null, se3[] = null;
        do {
            // This is taken before analysis moves the counter, so the commands below can record
            // their own line for saves.
            scriptNameSave = avg.localdata.script.getStatus().getName();
            scriptCounterSave = scriptCounter;
            result = analysis();
            if (result == ScCommand) {
                // comLayer returns true after a wipe, after the sync subcommand, and after any
                // subcommand given a sync option. In those cases the pass stops here.
                if ("layer".equals(scriptCommand[0])) {
                    if (comLayer(scriptCommand, currentTime)) {
                        break;
                    }
                } else if ("face".equals(scriptCommand[0])) {
                    comFace(scriptCommand, currentTime);
                } else if ("bgm".equals(scriptCommand[0])) {
                    // Holds a copy of the tokens so that the #bgm survives later lines in the same
                    // pass.
                    bgm = new String[scriptCommand.length];
                    System.arraycopy(scriptCommand, 0, bgm, 0, scriptCommand.length);
                } else if ("se".equals(scriptCommand[0])) {
                    // "#se ex <track> <name|wait> ..." handles tracks 0 to 3 only; other track
                    // numbers are ignored. "wait" first plays any held sound for that track, then
                    // passes the wait to comSE and ends the pass.
                    if ("ex".equals(scriptCommand[1])) {
                        int track = TF.strToInt(scriptCommand[2]);
                        if (track == 0) {
                            if ("wait".equals(scriptCommand[3])) {
                                if (se != null) {
                                    comSE(se, 0);
                                    se = null;
                                }
                                comSE(scriptCommand, 0);
                                break;
                            } else {
                                se = new String[scriptCommand.length];
                                System.arraycopy(scriptCommand, 0, se, 0, scriptCommand.length);
                            }
                        } else if (track == 1) {
                            if ("wait".equals(scriptCommand[3])) {
                                if (se1 != null) {
                                    comSE(se1, 0);
                                    se1 = null;
                                }
                                comSE(scriptCommand, 0);
                                break;
                            } else {
                                se1 = new String[scriptCommand.length];
                                System.arraycopy(scriptCommand, 0, se1, 0, scriptCommand.length);
                            }
                        } else if (track == 2) {
                            if ("wait".equals(scriptCommand[3])) {
                                if (se2 != null) {
                                    comSE(se2, 0);
                                    se2 = null;
                                }
                                comSE(scriptCommand, 0);
                                break;
                            } else {
                                se2 = new String[scriptCommand.length];
                                System.arraycopy(scriptCommand, 0, se2, 0, scriptCommand.length);
                            }
                        } else if (track == 3) {
                            if ("wait".equals(scriptCommand[3])) {
                                if (se3 != null) {
                                    comSE(se3, 0);
                                    se3 = null;
                                }
                                comSE(scriptCommand, 0);
                                break;
                            } else {
                                se3 = new String[scriptCommand.length];
                                System.arraycopy(scriptCommand, 0, se3, 0, scriptCommand.length);
                            }
                        }
                    } else if ("wait".equals(scriptCommand[1])) {
                        if (se != null) {
                            comSE(se, 0);
                            se = null;
                        }
                        comSE(scriptCommand, 0);
                        break;
                    } else {
                        se = new String[scriptCommand.length];
                        System.arraycopy(scriptCommand, 0, se, 0, scriptCommand.length);
                    }
                } else if ("se2".equals(scriptCommand[0])) {
                    // Picks one argument at random: with three names, (int)(Math.random() * 3) + 1
                    // is 1, 2 or 3. The chosen name plus ".resogg" plays once on TrackSE0, and the
                    // pass ends.
                    String path = scriptCommand[(int) (Math.random() * (scriptCommand.length - 1)) + 1] + ".resogg";
                    avg.tmediaplayer.play(TMediaPlayer.TrackSE0, path, false, 1);
                    break;
                } else if ("voice".equals(scriptCommand[0])) {
                    // Every #voice form ends the pass. "stop" stops the voice track, and "wait"
                    // clears the recorded voice and hands off to avg.startVoiceWait.
                    if ("stop".equals(scriptCommand[1])) {
                        avg.tmediaplayer.stop(TMediaPlayer.TrackVoice, true);
                        break;
                    } else if ("wait".equals(scriptCommand[1])) {
                        avg.localdata.script.setVoice(null);
                        avg.startVoiceWait();
                        break;
                    } else {
                        String voice;
                        // A "$" argument is replaced by the local flag's value. The name is
                        // recorded for history and saves even when it is not played, for example
                        // while skipping or when voice volume is 0.
                        if (scriptCommand[1].charAt(0) == '$')
                            voice = avg.localdata.flags.getLocalFlag(scriptCommand[1]);
                        else
                            voice = scriptCommand[1];
                        avg.localdata.script.setVoice(voice);
                        if (avg.globaldata.environment.getVoiceVolume() > 0 && avg.globaldata.environment.getVoiceMode() && !avg.isSkip())
                            avg.tmediaplayer.playVoice(voice);
                        break;
                    }
                } else if ("if".equals(scriptCommand[0])) {
                    // With a jump target (three or more tokens), a true condition jumps through
                    // gotoLabelorFile and a false one does nothing. When that jump fails, the pass
                    // ends.
                    if (checkExpression(scriptCommand[1])) {
                        if (3 <= scriptCommand.length)
                            if (!gotoLabelorFile(scriptCommand[2]))
                                break;
                    } else {
                        // Without a target, #if opens a block. A true condition runs into the
                        // block. A false one moves to the line after the matching #else, the first
                        // true #elseif, or #endif.
                        if (scriptCommand.length < 3)
                            scriptCounter = gotoElse(scriptCounter);
                    }
                } else if ("else".equals(scriptCommand[0])) {
                    // Reaching #else or #elseif during execution means the taken branch has ended.
                    // The scan starts at the next line and skips nested #if blocks to land after
                    // the matching #endif.
                    scriptCounter = gotoEndif(scriptCounter);
                } else if ("elseif".equals(scriptCommand[0])) {
                    scriptCounter = gotoEndif(scriptCounter);
                } else if ("endif".equals(scriptCommand[0])) {
                } else if ("goto".equals(scriptCommand[0])) {
                    String place = scriptCommand[1];
                    int colon = place.indexOf(':');
                    // "file:label" loads another script and jumps to a label in it. A bare name is
                    // tried as a label in this script first, then as a file. A jump that fails
                    // ends the tick, as #if's does, since a failed load moves back to this line.
                    if (colon != -1) {
                        String filename2 = place.substring(0, colon);
                        String label = place.substring(colon + 1);
                        if (!nextScript(filename2, label))
                            break;
                    } else {
                        if (!gotoLabelorFile(place))
                            break;
                    }
                } else if ("next".equals(scriptCommand[0])) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    if (!nextScript(scriptCommand[1])) {
                        avg.cleanScript();
                        avg.setPhase(TStatus.PTitleStart);
                        break;
                    }
                } else if ("next2".equals(scriptCommand[0])) {
                    // Same as #next without writing save slot 0.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    if (!nextScript(scriptCommand[1])) {
                        avg.cleanScript();
                        avg.setPhase(TStatus.PTitleStart);
                        break;
                    }
                } else if ("call".equals(scriptCommand[0])) {
                    // The argument is "file" or "file:label". Each part that starts with '$' and
                    // has at least two characters is replaced by the local flag's value when the
                    // flag is set. The position is saved to slot 0 before the call.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    String[] temp = scriptCommand[1].split(":");
                    for (int i = 0; i < temp.length; i++) {
                        if (temp[i].length() >= 2 && temp[i].charAt(0) == '$') {
                            String str = avg.localdata.flags.getLocalFlag(temp[i]);
                            if (str != null) temp[i] = str;
                        }
                    }
                    // callScript pushes the caller's position only when the load succeeds. A
                    // failure here clears the script and returns to the title.
                    if (!callScript(temp[0])) {
                        avg.cleanScript();
                        avg.setPhase(TStatus.PTitleStart);
                        break;
                    }
                    // The label jump's result is not checked. A missing label falls through to
                    // nextScript, which loads a file by that name.
                    if (temp.length >= 2) gotoLabelorFile(temp[1]);
                } else if ("call2".equals(scriptCommand[0])) {
                    // Same as #call without writing save slot 0.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    String[] temp = scriptCommand[1].split(":");
                    for (int i = 0; i < temp.length; i++) {
                        if (temp[i].length() >= 2 && temp[i].charAt(0) == '$') {
                            String str = avg.localdata.flags.getLocalFlag(temp[i]);
                            if (str != null) temp[i] = str;
                        }
                    }
                    if (!callScript(temp[0])) {
                        avg.cleanScript();
                        avg.setPhase(TStatus.PTitleStart);
                        break;
                    }
                    if (temp.length >= 2) gotoLabelorFile(temp[1]);
                } else if ("return".equals(scriptCommand[0])) {
                    // Saves, then reloads the script popped from the call stack. #return2 does the
                    // same without saving. If the pop or the load fails, the script is cleared and
                    // the game returns to the title.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    if (!returnScript()) {
                        avg.cleanScript();
                        avg.setPhase(TStatus.PTitleStart);
                        break;
                    }
                } else if ("return2".equals(scriptCommand[0])) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    if (!returnScript()) {
                        avg.cleanScript();
                        avg.setPhase(TStatus.PTitleStart);
                        break;
                    }
                } else if ("select".equals(scriptCommand[0])) {
                    // Outside debug mode, skip and auto are turned off before the choice appears.
                    if (!avg.debugFlag) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                    }
                    vibrate(VibrateCount);
                    // A flag1 of -1 has every bit set, so every option is shown. flag1 & flag2 is
                    // also -1, so every option is enabled. Options come from tokens 1 to N as
                    // labels and from the next N script lines as captions.
                    if (setSelectMenu(scriptCommand.length - 1, -1, -1, 1)) {
                        avg.tSelect.makeSelect(select);
                        avg.setPhase(TStatus.PSelectTick);
                        break;
                    }
                } else if ("fselect".equals(scriptCommand[0])) {
                    if (!avg.debugFlag) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                    }
                    vibrate(VibrateCount);
                    // Tokens 1 and 2 are flag references, and labels start at token 3. With flag1
                    // = 5 (binary 101) and three options, options 0 and 2 are shown. If flag2 is
                    // 1, only option 0 is enabled. When no bit matches, the caption lines are
                    // skipped and the script carries on.
                    if (setSelectMenu(scriptCommand.length - 3, getFlag(analysisFlag(scriptCommand[1])),
                            getFlag(analysisFlag(scriptCommand[2])), 3)) {
                        avg.tSelect.makeSelect(select);
                        avg.setPhase(TStatus.PSelectTick);
                        break;
                    }
                } else if ("setselect".equals(scriptCommand[0])) {
                    // Sets the slot that decidedSelectMenu will pass to addSelectFlag for the next
                    // choice.
                    selectNo = TF.strToInt(scriptCommand[1]);
                } else if ("map".equals(scriptCommand[0])) {
                    // Turns off skip and auto, saves this position to slot 0, resets the general
                    // map and asks the JVM to collect garbage before the map is built.
                    if ("clean".equals(scriptCommand[1])) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                        avg.tGeneralMap.initialize();
                        System.gc();
                    } else if ("hide".equals(scriptCommand[1])) {
                        avg.tGeneralMap.hide();
                    } else if ("bg".equals(scriptCommand[1])) {
                        // The name becomes "img/<name>.img".
                        avg.tGeneralMap.setBG("img/" + scriptCommand[2] + ".img");
                    } else if ("set".equals(scriptCommand[1])) {
                        // Token 6 is a condition, and the item is only placed when it is true.
                        // Token 2 is the slot, token 3 the image name, tokens 4 and 5 are position
                        // expressions multiplied by canvasScale, and token 7 is optional.
                        if (checkExpression(scriptCommand[6])) {
                            // A "format,flag" name fills the format from a flag. For example,
                            // "item%02d,f3" with f3 = 7 gives "item07", then "img/item07.img".
                            // Only global and local flag types are read; any other type leaves the
                            // value 0.
                            int idx = scriptCommand[3].indexOf(',');
                            String filename2;
                            if (idx >= 0) {
                                String format = scriptCommand[3].substring(0, idx);
                                FlagParam flagParam = analysisFlag(scriptCommand[3].substring(idx + 1));
                                int flag = 0;
                                if (flagParam.type == FlagTypeGlobal)
                                    flag = avg.globaldata.flags.getGlobalFlag(flagParam.index);
                                else if (flagParam.type == FlagTypeLocal)
                                    flag = avg.localdata.flags.getLocalFlag(flagParam.index);
                                filename2 = String.format(format, flag);
                            } else if (scriptCommand[3].charAt(0) == '$')
                                filename2 = avg.localdata.flags.getLocalFlag(scriptCommand[3]);
                            else
                                filename2 = scriptCommand[3];
                            String path = "img/" + filename2 + ".img";
                            avg.tGeneralMap.setItem(TF.strToInt(scriptCommand[2]), path,
                                    (int) (getExpression(scriptCommand[4]) * avg.tScreenStatus.canvasScale),
                                    (int) (getExpression(scriptCommand[5]) * avg.tScreenStatus.canvasScale),
                                    scriptCommand.length < 8 ? null : scriptCommand[7]);
                        }
                    } else if ("se".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setSe(scriptCommand[2]);
                    } else if ("disabled".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setDisabled(TF.strToInt(scriptCommand[2]));
                    } else if ("enabled".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setEnabled(TF.strToInt(scriptCommand[2]));
                    } else if ("window".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setWindow(TF.strToInt(scriptCommand[2]),
                                TF.strToInt(scriptCommand[3]), TF.strToInt(scriptCommand[4]));
                    } else if ("trans".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setTrans(TF.strToInt(scriptCommand[2]),
                                TF.strToInt(scriptCommand[3]));
                    } else if ("start".equals(scriptCommand[1])) {
                        // The first argument defaults to 1000 and the second to 0 when omitted.
                        // The pass ends so the map can take over.
                        vibrate(VibrateCount);
                        avg.tGeneralMap.start(
                                scriptCommand.length > 2 ? TF.strToInt(scriptCommand[2]) : 1000,
                                scriptCommand.length > 3 ? TF.strToInt(scriptCommand[3]) : 0);
                        break;
                    }
                } else if ("cmap".equals(scriptCommand[0])) {
                    // The bitmap name may be a "$" local flag. "start" ends the pass.
                    if ("bitmap".equals(scriptCommand[1])) {
                        String param = scriptCommand[2];
                        String s = param.charAt(0) == '$' ?
                                avg.localdata.flags.getLocalFlag(param) : param;
                        avg.tClickableMap.setBitmap("img/" + s + ".img");
                    } else if ("start".equals(scriptCommand[1])) {
                        avg.tClickableMap.start();
                        break;
                    }
                } else if ("set".equals(scriptCommand[0])) {
                    // Both operands are parsed by analysisFlag, so "f3" is local flag 3, "s2" is
                    // global flag 2 and "$name" is a named flag. setFlag writes only global,
                    // title-menu and local types, so a "$" or value destination leaves nothing
                    // stored. The same holds for add, sub, mul, div, and, or, xor and rnd.
                    FlagParam dest = analysisFlag(scriptCommand[1]);
                    FlagParam src = analysisFlag(scriptCommand[2]);
                    setFlag(dest, getFlag(src));
                } else if ("add".equals(scriptCommand[0])) {
                    FlagParam dest = analysisFlag(scriptCommand[1]);
                    FlagParam src = analysisFlag(scriptCommand[2]);
                    setFlag(dest, getFlag(dest) + getFlag(src));
                } else if ("sub".equals(scriptCommand[0])) {
                    FlagParam dest = analysisFlag(scriptCommand[1]);
                    FlagParam src = analysisFlag(scriptCommand[2]);
                    setFlag(dest, getFlag(dest) - getFlag(src));
                } else if ("mul".equals(scriptCommand[0])) {
                    FlagParam dest = analysisFlag(scriptCommand[1]);
                    FlagParam src = analysisFlag(scriptCommand[2]);
                    setFlag(dest, getFlag(dest) * getFlag(src));
                } else if ("div".equals(scriptCommand[0])) {
                    FlagParam dest = analysisFlag(scriptCommand[1]);
                    FlagParam src = analysisFlag(scriptCommand[2]);
                    // A divisor of 0 throws ArithmeticException, which is caught here, so the
                    // destination becomes 0.
                    int value = 0;
                    try {
                        value = getFlag(dest) / getFlag(src);
                    } catch (Exception e) {
                    }
                    setFlag(dest, value);
                } else if ("and".equals(scriptCommand[0])) {
                    FlagParam dest = analysisFlag(scriptCommand[1]);
                    FlagParam src = analysisFlag(scriptCommand[2]);
                    setFlag(dest, getFlag(dest) & getFlag(src));
                } else if ("or".equals(scriptCommand[0])) {
                    FlagParam dest = analysisFlag(scriptCommand[1]);
                    FlagParam src = analysisFlag(scriptCommand[2]);
                    setFlag(dest, getFlag(dest) | getFlag(src));
                } else if ("xor".equals(scriptCommand[0])) {
                    FlagParam dest = analysisFlag(scriptCommand[1]);
                    FlagParam src = analysisFlag(scriptCommand[2]);
                    setFlag(dest, getFlag(dest) ^ getFlag(src));
                } else if ("rnd".equals(scriptCommand[0])) {
                    FlagParam dest = analysisFlag(scriptCommand[1]);
                    FlagParam src = analysisFlag(scriptCommand[2]);
                    // Gives an integer from 0 up to one below the source value: with 6, results
                    // run from 0 to 5.
                    setFlag(dest, (int) (Math.random() * getFlag(src)));
                } else if ("eval".equals(scriptCommand[0])) {
                    String dest = scriptCommand[1];
                    // The range includes both ends: with start 1 and end 6, (int)(Math.random() *
                    // 6) + 1 gives 1 to 6. This branch always writes a local flag.
                    if ("random".equals(scriptCommand[2])) {
                        int start = getExpression(scriptCommand[3]);
                        int end = getExpression(scriptCommand[4]);
                        avg.localdata.flags.setLocalFlag(dest, String.valueOf(
                                (int) (Math.random() * (end - start + 1)) + start));
                    } else {
                        // The expression result is stored as a string, in the global flag of that
                        // name if one exists, otherwise in a local flag.
                        String exp = Integer.toString(getExpression(scriptCommand[2]));
                        if (avg.globaldata.flags.getGlobalFlag(dest) != null)
                            avg.globaldata.flags.setGlobalFlag(dest, exp);
                        else
                            avg.localdata.flags.setLocalFlag(dest, exp);
                    }
                } else if ("string".equals(scriptCommand[0])) {
                    // Tokens after the destination are joined again with single spaces, so runs of
                    // spaces collapse and the text stays lower-cased as analysis left it.
                    String dest = scriptCommand[1];
                    String str, s = "";
                    String param = scriptCommand[2];
                    for (int i = 3; i < scriptCommand.length; i++) {
                        param += " " + scriptCommand[i];
                    }
                    // Each '+' part is trimmed and resolved: a global flag by that name, then
                    // "&$x" for indirect lookup, then a local flag by that name, and otherwise the
                    // part itself. With $a = "hello", "#string $b $a + world" stores "helloworld".
                    for (String s2 : param.split("\\+")) {
                        s2 = s2.trim();
                        if ((str = avg.globaldata.flags.getGlobalFlag(s2)) != null)
                            s += str;
                        else if (s2.length() >= 2 && s2.charAt(0) == '&' && s2.charAt(1) == '$') {
                            // "&$x" reads $x. If that value itself starts with '$', the flag it
                            // names is read instead.
                            String temp = avg.localdata.flags.getLocalFlag(s2.substring(1));
                            if (temp.charAt(0) == '$')
                                str = avg.localdata.flags.getLocalFlag(temp);
                            else
                                str = temp;
                            s += str;
                        } else if ((str = avg.localdata.flags.getLocalFlag(s2)) != null)
                            s += str;
                        else
                            s += s2;
                    }
                    // The destination is global if a global flag of that name already exists,
                    // otherwise local.
                    if (avg.globaldata.flags.getGlobalFlag(dest) != null)
                        avg.globaldata.flags.setGlobalFlag(dest, s);
                    else
                        avg.localdata.flags.setLocalFlag(dest, s);
                    LogUtil.log(dest + ":" + param + ":" + s);
                } else if ("string2".equals(scriptCommand[0])) {
                    // Like #string, but the joined text is stored as is, with no '+' splitting or
                    // flag lookup.
                    String dest = scriptCommand[1];
                    String param = scriptCommand[2];
                    for (int i = 3; i < scriptCommand.length; i++) {
                        param += " " + scriptCommand[i];
                    }
                    if (avg.globaldata.flags.getGlobalFlag(dest) != null)
                        avg.globaldata.flags.setGlobalFlag(dest, param);
                    else
                        avg.localdata.flags.setLocalFlag(dest, param);
                    LogUtil.log(dest + ":" + param);
                } else if ("shuffle".equals(scriptCommand[0])) {
                    // Shuffles the comma-separated list held in a local flag and writes the result
                    // back to the same flag.
                    String key = scriptCommand[1];
                    String[] flags = avg.localdata.flags.getLocalFlag(key).split(",");
                    int index[] = new int[flags.length];
                    int p, i, j;
                    for (i = 0; i < index.length; i++) {
                        index[i] = -1;
                    }
                    // Element i goes to the free slot reached by walking p + 1 free slots
                    // cyclically, starting at slot 1. With three elements, p values 0, 2 and 1 put
                    // element 0 in slot 1, element 1 in slot 2 and element 2 in slot 0.
                    for (i = 0; i < index.length; i++) {
                        p = (int) (Math.random() * index.length);
                        j = 0;
                        // walk the free slots cyclically until p of them have been passed
                        do {
                            if (++j >= index.length) j = 0;
                        } while (index[j] != -1 || --p >= 0);
                        index[j] = i;
                    }
                    String str = "";
                    // Slot k holds the source index placed there, so the output is read slot by
                    // slot.
                    for (int k : index) {
                        str += flags[k] + ",";
                    }
                    // Drops the trailing comma. An empty flag splits to one empty item and writes
                    // back "".
                    if (str.length() > 0)
                        str = str.substring(0, str.length() - 1);
                    avg.localdata.flags.setLocalFlag(key, str);
                } else if ("arrayof".equals(scriptCommand[0])) {
                    // Copies item <index> of a comma-separated local flag into the destination.
                    // The index must lie inside the list, or the array access throws.
                    String dest = scriptCommand[1];
                    String src = scriptCommand[2];
                    int index = TF.strToInt(scriptCommand[3]);
                    String[] flags = avg.localdata.flags.getLocalFlag(src).split(",");
                    avg.localdata.flags.setLocalFlag(dest, flags[index]);
                    LogUtil.log(dest + ":" + flags[index]);
                } else if ("jupli".equals(scriptCommand[0])) {
                    // For each of these eight local flags, only the exact long value below is
                    // replaced by its shorter form; any other value is left alone.
                    String[] flags = new String[8];
                    flags[0] = "$f.dic_xx_a";
                    flags[1] = "$f.dic_xx_b";
                    flags[2] = "$f.dic_xx_c";
                    flags[3] = "$f.dic_xx_d";
                    flags[4] = "$f.dic_xx_e";
                    flags[5] = "$f.dic_xx_f";
                    flags[6] = "$f.dic_xx_g";
                    flags[7] = "$f.dic_xx_h";
                    for (String key : flags) {
                        String str = avg.localdata.flags.getLocalFlag(key);
                        if (str.equals("ｊｕ ｐｌｉ... ｄｅｓ ｐｌｉ")) {
                            avg.localdata.flags.setLocalFlag(key, "ｊｕ ｐｌｉ...");
                        }
                    }
                } else if ("setmemory".equals(scriptCommand[0])) {
                    // Marks the memory flag with the given index.
                    avg.globaldata.flags.setMemoryFlag(TF.strToInt(scriptCommand[1]), true);
                } else if ("endmemory".equals(scriptCommand[0])) {
                    // Outside memory mode this command does nothing, and reading continues with
                    // the next line.
                    if (avg.isMemorymodeFlag()) {
                        avg.cleanScript();
                        avg.setPhase(TStatus.PTitleMemoryModeReturn);
                        break;
                    }
                } else if ("wait".equals(scriptCommand[0])) {
                    // The deadline is the current time plus the argument, so "#wait 500" at t =
                    // 10000 gives 10500. The pass then ends, and the phase switch takes over.
                    scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(scriptCommand[1]);
                    avg.setPhase(TStatus.PWaitTick);
                    break;
                } else if ("wait2".equals(scriptCommand[0])) {
                    // Same as #wait but with the PWait2Tick phase.
                    scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(scriptCommand[1]);
                    avg.setPhase(TStatus.PWait2Tick);
                    break;
                } else if ("keywait".equals(scriptCommand[0])) {
                    // Clears pending keys and records this line, so a save made during the wait
                    // resumes at the #keywait. #keywaitex does the same without recording the
                    // position.
                    avg.tKey.clear();
                    avg.tKey.clearKeyCode();
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.startKeyWait();
                    break;
                } else if ("keywaitex".equals(scriptCommand[0])) {
                    avg.tKey.clear();
                    avg.tKey.clearKeyCode();
                    avg.startKeyWait();
                    break;
                } else if ("timer".equals(scriptCommand[0])) {
                    // "reset" marks a start time, and "wait <ms>" waits only for what remains.
                    // After a reset at 1000, "#timer wait 3000" at 2500 gives 3000 - 1500 = 1500,
                    // so the deadline is 4000. If the time has already passed, there is no wait.
                    if ("reset".equals(scriptCommand[1])) {
                        timerwait = System.currentTimeMillis();
                    } else if ("wait".equals(scriptCommand[1])) {
                        long current = System.currentTimeMillis();
                        long time = TF.strToInt(scriptCommand[2])
                                - (current - timerwait);
                        if (time > 0) {
                            scriptWaitTimer = current + time;
                            avg.setPhase(TStatus.PWaitTick);
                            break;
                        }
                    } else if ("end".equals(scriptCommand[1])) {
                        // Clearing this also lets flashDelay run again.
                        timerwait = 0;
                    }
                } else if ("vibration".equals(scriptCommand[0])) {
                    if (avg.globaldata.environment.getVibrationMode()) {
                        vibrate(TF.strToInt(scriptCommand[1]));
                    }
                } else if ("staff".equals(scriptCommand[0])) {
                    // Turns off skip and auto and ends the pass. The color defaults to
                    // settings.staffRollColor and the time to 180 * 1000 = 180000 ms.
                    avg.setSkipFlag(false);
                    avg.setAutoFlag(false);
                    avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                    int color;
                    if (2 <= scriptCommand.length)
                        color = TF.strToInt(scriptCommand[1]);
                    else
                        color = avg.settings.staffRollColor;
                    int time;
                    if (3 <= scriptCommand.length)
                        time = TF.strToInt(scriptCommand[2]);
                    else
                        time = 180 * 1000;
                    avg.tStaffRoll.start(color, time);
                    break;
                } else if ("movie2".equals(scriptCommand[0])) {
                    // Every recognised #movie2 subcommand ends the pass. When tmovie2 is null, the
                    // whole command is ignored.
                    if (avg.tmovie2 != null) {
                        // "load" with a name ends the pass without passing the name on.
                        if (2 < scriptCommand.length && "load".equals(scriptCommand[1])) {
                            break;
                        } else if (1 < scriptCommand.length && "start".equals(scriptCommand[1])) {
                            // "start" records this line, then loads token 2, with "loop" as token
                            // 3, only when that file isn't already the one playing.
                            avg.localdata.script.getStatus().setName2(scriptNameSave);
                            avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                            if (!scriptCommand[2].equals(avg.tmovie2.getPlayingFilename()))
                                avg.tmovie2.load(scriptCommand[2],
                                        3 < scriptCommand.length && "loop".equals(scriptCommand[3]));
                            break;
                        } else if (1 < scriptCommand.length && "wait".equals(scriptCommand[1])) {
                            // "wait" hands off to the PMovieWait phase, while "wait2" sets
                            // movieWait so that tick polls tmovie2.isPlaying() itself.
                            avg.setPhase(TStatus.PMovieWait);
                            break;
                        } else if (1 < scriptCommand.length && "wait2".equals(scriptCommand[1])) {
                            movieWait = true;
                            break;
                        } else if (1 < scriptCommand.length && "stop".equals(scriptCommand[1])) {
                            avg.tmovie2.stop();
                            break;
                        } else if (1 < scriptCommand.length && "hide".equals(scriptCommand[1])) {
                            avg.tmovie2.hide();
                            break;
                        } else if (1 < scriptCommand.length && "destroy".equals(scriptCommand[1])) {
                            avg.tmovie2.destroy();
                            break;
                        }
                    }
                } else if ("movie".equals(scriptCommand[0])) {
                    // Stops the BGM and clears the recorded BGM before playing the movie, so a
                    // save made afterwards has no music to restore.
                    avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, false);
                    avg.localdata.script.setBGM(null, 0);
                    avg.tmovie.play(scriptCommand[1]);
                    break;
                } else if ("title".equals(scriptCommand[0])) {
                    // Clears the script and goes back to the title phase.
                    avg.cleanScript();
                    avg.setPhase(TStatus.PTitleStart);
                    break;
                } else if ("menu".equals(scriptCommand[0])) {
                    // "enabled" or "on" turns the game menu on and "disabled" or "off" turns it
                    // off; other words are ignored.
                    if ("enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1])) {
                        avg.setGameMenuEnabled(true);
                    } else if ("disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1])) {
                        avg.setGameMenuEnabled(false);
                    }
                } else if ("savedisabled".equals(scriptCommand[0])) {
                    // Here "on" means saving is disabled and "off" means saving is allowed.
                    if ("disabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1])) {
                        avg.setSaveDisabled(true);
                    } else if ("enabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1])) {
                        avg.setSaveDisabled(false);
                    }
                } else if ("autosave".equals(scriptCommand[0])) {
                    if ("enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1])) {
                        avg.localdata.script.setAutoSave(true);
                    } else if ("disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1])) {
                        avg.localdata.script.setAutoSave(false);
                    }
                } else if ("mes".equals(scriptCommand[0])) {
                    // Window commands take an optional window id that defaults to -1. On and off
                    // use a transition time that defaults to 250 ms and becomes 0 while skipping.
                    String com = scriptCommand[1];
                    if ("mode".equals(com)) {
                        avg.tMessageBeta.createWindow(getExpression(scriptCommand[2]), getExpression(scriptCommand[3]));
                    } else if ("on".equals(com)) {
                        int time = 250, windowid = -1;
                        if (scriptCommand.length > 2)
                            time = getExpression(scriptCommand[2]);
                        if (avg.isSkip()) time = 0;
                        if (scriptCommand.length > 3)
                            windowid = getExpression(scriptCommand[3]);
                        // The message wait is only set when showWindow reports true; otherwise the
                        // next line runs in the same pass.
                        if (avg.tMessageBeta.showWindow(windowid, time)) {
                            mesWait = true;
                            break;
                        }
                    } else if ("off".equals(com)) {
                        int time = 250, windowid = -1;
                        if (scriptCommand.length > 2)
                            time = getExpression(scriptCommand[2]);
                        if (avg.isSkip()) time = 0;
                        if (scriptCommand.length > 3)
                            windowid = getExpression(scriptCommand[3]);
                        if (avg.tMessageBeta.hideWindow(windowid, time)) {
                            mesWait = true;
                            break;
                        }
                    } else if ("clear".equals(com)) {
                        // Passing null text clears the window, which is -1 unless token 2 gives an
                        // id.
                        int windowid = -1;
                        if (scriptCommand.length > 2)
                            windowid = getExpression(scriptCommand[2]);
                        avg.tMessageBeta.setText(windowid, null, false);
                    } else if ("locate".equals(com)) {
                        // "x" or "y" set one coordinate from token 3. Any other token 2 is read as
                        // the x expression, with token 3 as y.
                        String com2 = scriptCommand[2];
                        int com3 = getExpression(scriptCommand[3]);
                        int windowid = -1;
                        if (scriptCommand.length > 4)
                            windowid = getExpression(scriptCommand[4]);
                        if ("x".equals(com2)) {
                            avg.tMessageBeta.locatex(windowid, com3);
                        } else if ("y".equals(com2)) {
                            avg.tMessageBeta.locatey(windowid, com3);
                        } else {
                            avg.tMessageBeta.locate(windowid, getExpression(com2), com3);
                        }
                    } else if ("history".equals(com)) {
                        // "true" stores "0" and "false" stores "1", because the message branch
                        // logs history only when "$historydisabled" reads as 0.
                        if ("true".equals(scriptCommand[2])) {
                            avg.localdata.flags.setLocalFlag("$historydisabled", "0");
                        } else if ("false".equals(scriptCommand[2])) {
                            avg.localdata.flags.setLocalFlag("$historydisabled", "1");
                        }
                    } else if ("put".equals(com)) {
                        // Shows a prefix followed by a local flag's value at (x, y) in the default
                        // window. Nothing is shown when the flag is null or holds the text "null".
                        // Prefix tokens are joined with single spaces, so "score:" and a value of
                        // "12" show "score:12".
                        int x = getExpression(scriptCommand[2]);
                        int y = getExpression(scriptCommand[3]);
                        String str = avg.localdata.flags.getLocalFlag(scriptCommand[4]);
                        if (str != null && !str.equals("null")) {
                            String s = scriptCommand[5];
                            for (int i = 6; i < scriptCommand.length; i++) {
                                s += " " + scriptCommand[i];
                            }
                            avg.tMessageBeta.locate(-1, x, y);
                            avg.tMessageBeta.setText(s + str, false);
                            avg.tMessageBeta.flash();
                        }
                    }
                } else if ("fontsize".equals(scriptCommand[0])) {
                    // the font size itself is left unchanged
                    if ("default".equals(scriptCommand[1])) {
                        // Both branches end the pass, so the next line runs on the following tick.
                        break;
                    } else {
                        break;
                    }
                } else if ("savetitle".equals(scriptCommand[0])) {
                    avg.localdata.script.setSaveTitle(scriptCommand[1]);
                } else if ("savemessage".equals(scriptCommand[0])) {
                    // Exactly one argument stores it; any other number of arguments clears the
                    // stored message.
                    if (scriptCommand.length == 2)
                        saveMessage = scriptCommand[1];
                    else
                        saveMessage = null;
                } else if ("offskip".equals(scriptCommand[0])) {
                    avg.setSkipFlag(false);
                    avg.setAutoFlag(false);
                    avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                } else if ("album".equals(scriptCommand[0])) {
                    // Marks the album entry when the name is known; unknown names return -1 and
                    // are ignored.
                    int index = avg.albumdata.getAlbumGlobalIndex(scriptCommand[1]);
                    if (index != -1) {
                        avg.globaldata.flags.setAlbumFlag(index, true);
                    }
                } else if ("savepoint".equals(scriptCommand[0])) {
                    // Records this line and writes save slot 0 without pausing the script.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                } else if ("clearboughtflag".equals(scriptCommand[0])) {
                    // Clears the purchase state and saves it, so a 'b' flag reads 0 afterwards.
                    avg.authentication.bought = false;
                    avg.authentication.save();
                } else if ("buycheck".equals(scriptCommand[0])) {
                    // Token 2 must be "android" for the check to start. The pass ends in either
                    // case.
                    if ("android".equals(scriptCommand[2])) {
                        avg.avgAuthentication();
                    }
                    break;
                } else if ("downloadfiles".equals(scriptCommand[0])) {
                    // This and #storedialog each end the pass after handing off.
                    avg.tDownloadFiles2.start(true);
                    break;
                } else if ("storedialog".equals(scriptCommand[0])) {
                    avg.ttitlemenu.showPurchaseDialog();
                    break;
                } else if ("log".equals(scriptCommand[0])) {
                    // The two-character sequence backslash-n in the token becomes a real newline.
                    // Because analysis splits on spaces and lower-cases tokens, the entry is one
                    // lower-case word.
                    String str = scriptCommand[1].replaceAll("\\\\n", "\n");
                    avg.tlog.add(str, null);
                } else if ("delay".equals(scriptCommand[0])) {
                    // "#delay <ms> <command...>" queues the remaining tokens as a delayed command
                    // due at currentTime + ms. For example, "#delay 500 se chime" at 2000 runs at
                    // 2500 through tickDelay. "#delay flash" runs everything queued right away.
                    if ("flash".equals(scriptCommand[1])) {
                        flashDelay();
                    } else {
                        String[] temp = new String[scriptCommand.length - 2];
                        System.arraycopy(scriptCommand, 2, temp, 0, temp.length);
                        int time = TF.strToInt(scriptCommand[1]);
                        delayList.add(new delayClass(temp, time + currentTime));
                    }
                } else if ("label".equals(scriptCommand[0])) {
                    // #label lines have no runtime effect beyond this debug text; gotoLabel finds
                    // them by scanning.
                    if (avg.tDebug != null) avg.tDebug.debugScriptLabel = " #label " + scriptCommand[1];
                }
            } else if (result == ScMessage || result == ScMessageNoWait || result == ScMessageAdd || result == ScMessageAddNoWait) {
                // Records scriptCounter, which analysis has already moved past the terminator
                // line, rather than scriptCounterSave as commands do. A save made during this
                // message therefore resumes after it.
                if (!delayFlag) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounter);
                }
                // The Wait variants pass true to setText and the NoWait ones pass false. A new
                // message logs "#" as the history marker and an added one logs "", each with the
                // current voice.
                switch (result) {
                    case ScMessage:
                        avg.tMessageBeta.setText(scriptMessage, true);
                        if (avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0)
                            avg.tlog.add("#", avg.localdata.script.getVoice());
                        mesWait = true;
                        break;
                    case ScMessageNoWait:
                        avg.tMessageBeta.setText(scriptMessage, false);
                        if (avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0)
                            avg.tlog.add("#", avg.localdata.script.getVoice());
                        mesWait = true;
                        voiceNoCut = true;
                        break;
                    case ScMessageAdd:
                        avg.tMessageBeta.setText(scriptMessage, true);
                        if (avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0)
                            avg.tlog.add("", avg.localdata.script.getVoice());
                        mesWait = true;
                        break;
                    case ScMessageAddNoWait:
                        avg.tMessageBeta.setText(scriptMessage, false);
                        if (avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0)
                            avg.tlog.add("", avg.localdata.script.getVoice());
                        mesWait = true;
                        voiceNoCut = true;
                        break;
                }
                // Drops the key that was used to advance so it can't skip the new message at once.
                avg.tKey.clearKeyCode();
                // scriptCounter - 1 is the terminator line. It maps to a kidoku index only when it
                // starts with '*' or '+'. A message ended by a blank line or by a '#' line has no
                // entry and records nothing.
                Integer kidokuIndex = kidokuPointerList.get(scriptCounter - 1);
                if (kidokuIndex != null) {
                    // Skipping stops at the first unread message unless the skip-mode setting is
                    // on.
                    if (avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode() &&
                            !avg.globaldata.flags.getKidokuFlag(scriptName, kidokuIndex)) {
                        avg.setSkipFlag(false);
                        avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                    }
                    avg.globaldata.flags.setKidokuFlag(scriptName, kidokuIndex);
                }
                // Each message ends the pass.
                break;
            }
        } while (scriptSource != null && scriptCounter < scriptSource.size());
        // Collected sounds play once the pass ends, BGM first and then sound tracks 0 to 3, each
        // at most once.
        if (bgm != null) comBGM(bgm, 0);
        if (se != null) comSE(se, 0);
        if (se1 != null) comSE(se1, 0);
        if (se2 != null) comSE(se2, 0);
        if (se3 != null) comSE(se3, 0);
    }

    /**
     * Runs every due delayed command in the order queued, passing currentTime. Entries not yet due
     * stay queued. The pass stops after the first handler that returns true. comBGM and comSE
     * always return true, so at most one delayed sound runs per call.
     */
    public void tickDelay(long currentTime) {
        Iterator<delayClass> dci = delayList.iterator();
        // Debug text shows each entry's time left in tenths of a second: an entry due at 2500,
        // seen at 1230, shows 1270 / 100 = 12, which is 1.2.
        if (avg.tDebug != null) {
            if (delayList.size() > 0) {
                avg.tDebug.debugDelayText = "delay\n";
                for (delayClass dc : delayList) {
                    avg.tDebug.debugDelayText += (int) ((dc.time - currentTime) / 100) / 10f + ":" + dc.str + "\n";
                }
                avg.tDebug.debugDelayText += "\n";
            } else avg.tDebug.debugDelayText = "";
        }
        while (dci.hasNext()) {
            delayClass dc = dci.next();
            // An entry that is not yet due is skipped without stopping the loop, because a later
            // entry may already be due.
            if (currentTime < dc.time)
                continue;
            boolean result = false;
            String com = dc.com[0];
            if ("layer".equals(com)) {
                result = comLayer(dc.com, currentTime);
            } else if ("face".equals(com)) {
                result = comFace(dc.com, currentTime);
            } else if ("bgm".equals(com)) {
                result = comBGM(dc.com, currentTime);
            } else if ("se".equals(com)) {
                result = comSE(dc.com, currentTime);
            } else {
                // A command other than layer, face, bgm or se shows a modal dialog naming it, and
                // the entry is still removed.
                AlertDialog.Builder dialog = new AlertDialog.Builder(avg);
                dialog.setMessage("delay error:" + dc.com[0]);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                            }
                        }
                );
                dialog.setCancelable(false);
                dialog.create().show();
            }
            // The entry is removed before the break so that the command which stopped the pass is
            // not run again.
            dci.remove();
            if (result) {
                break;
            }
        }
    }

    /**
     * Runs every queued command now, ignoring due times, and empties the queue. Layer and face
     * commands get currentTime 0, which comLayer treats as instant. Only the last bgm and the last
     * se are kept, and they play after the loop.
     */
    public void flashDelay() {
        // While a #timer is active this returns without touching the queue.
        if (timerwait != 0) return;
        String[] bgm = null;
        String[] se = null;
        Iterator<delayClass> dci = delayList.iterator();
        while (dci.hasNext()) {
            delayClass dc = dci.next();
            String com = dc.com[0];
            if ("layer".equals(com)) {
                comLayer(dc.com, 0);
            } else if ("face".equals(com)) {
                comFace(dc.com, 0);
            } else if ("bgm".equals(com)) {
                bgm = dc.com;
            } else if ("se".equals(com)) {
                se = dc.com;
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(avg);
                dialog.setMessage("delay error:" + dc.com[0]);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                            }
                        }
                );
                dialog.setCancelable(false);
                dialog.create().show();
            }
            dci.remove();
        }
        if (bgm != null) comBGM(bgm, 0);
        if (se != null) comSE(se, 0);
    }

    /**
     * Drops every pending delayed command without running it.
     */
    public void clearDelay() {
        delayList.clear();
    }

    /**
     * Returns true while any delayed command is still queued.
     */
    public boolean isDelay() {
        return delayList.size() != 0;
    }

    /**
     * scom[1] is the subcommand and scom[2] the layer id, or null when absent. A currentTime of 0
     * (from flashDelay) or skip mode makes timed changes apply at once. Returns true when the
     * caller should stop its pass: after a wipe, after the sync subcommand, or after a subcommand
     * given a sync option.
     */
    private boolean comLayer(String[] scom, long currentTime) {
        String com = scom[1], com1 = null;
        if (2 < scom.length) com1 = scom[2];
        if ("initialize".equals(com)) {
            avg.tCanvasDelta.clearLayers();
        } else if ("wipe".equals(com)) {
            // Token 3 is the wipe time. A wipe always ends the pass.
            int time = TF.strToInt(scom[3]);
            avg.tCanvasDelta.setWipe(com1, time);
            return true;
        } else if ("set".equals(com)) {
            int x, y, order, opacity, rotate;
            float scalex, scaley;
            boolean sync = false, front = false, back = false, nocamera = false, noshift = false, ischar = false, topleft = false;
            String filename, show = null;
            // The layout is: token 3 file, tokens 4 and 5 x/y expressions, 6 and 7 scale, 8
            // rotation, 9 opacity, 10 order, and option words from 11 on.
            x = getExpression(scom[4]);
            y = getExpression(scom[5]);
            scalex = TF.strToFloat(scom[6]);
            scaley = TF.strToFloat(scom[7]);
            rotate = TF.strToInt(scom[8]);
            opacity = TF.strToInt(scom[9]);
            order = TF.strToInt(scom[10]);
            // A word whose first character is '出' names the show transition, and the last such
            // word wins. "chr" or "char" loads the image from "chr/" and skips the album check.
            for (int i = 11; i < scom.length; i++) {
                String str = scom[i];
                if ("sync".equals(str)) sync = true;
                else if ("front".equals(str)) front = true;
                else if ("back".equals(str)) back = true;
                else if ("nocamera".equals(str)) nocamera = true;
                else if ("noshift".equals(str)) noshift = true;
                else if ("chr".equals(str)) ischar = true;
                else if ("char".equals(str)) ischar = true;
                else if ("tl".equals(str)) topleft = true;
                else if (str.charAt(0) == '出') show = str;
            }
            // Any running animation on the id is stopped before its image is replaced.
            avg.tCanvasDelta.stopAnim(com1);
            // "name,flag" fills the name as a format from a global or local flag. For example,
            // "ev%d,f2" with f2 = 3 gives "ev3". A "$" name reads the local flag, and any other
            // name is used as written.
            int idx = scom[3].indexOf(',');
            if (idx >= 0) {
                String name = scom[3].substring(0, idx);
                FlagParam flagParam = analysisFlag(scom[3].substring(idx + 1));
                int flag = 0;
                if (flagParam.type == FlagTypeGlobal)
                    flag = avg.globaldata.flags.getGlobalFlag(flagParam.index);
                else if (flagParam.type == FlagTypeLocal)
                    flag = avg.localdata.flags.getLocalFlag(flagParam.index);
                filename = String.format(name, flag);
            } else if (scom[3].charAt(0) == '$')
                filename = avg.localdata.flags.getLocalFlag(scom[3]);
            else
                filename = scom[3];
            // After resolving the flag-based name, names listed in FileTable are replaced by their
            // mapped short name before the path is built.
            if (FileTable.containsKey(filename)) filename = FileTable.get(filename);
            if (!ischar) {
                int index = avg.albumdata.getAlbumGlobalIndex(filename);
                if (index != -1) {
                    avg.globaldata.flags.setAlbumFlag(index, true);
                }
            }
            filename = (ischar ? "chr/" : "img/") + filename + ".img";
            avg.tCanvasDelta.setLayer(com1, filename, x, y, scalex, scaley, rotate, opacity, order, ischar);
            if (show != null) {
                // A time of -1 is passed, so the transition's own time is used.
                avg.tCanvasDelta.setLayerShow(com1, show, -1, currentTime);
            }
            if (front) {
                avg.tCanvasDelta.frontLayerOrder(com1);
            }
            if (back) {
                avg.tCanvasDelta.backLayerOrder(com1);
            }
            // Both flags are set on every #layer set, so omitting "nocamera" or "noshift" turns
            // them off.
            avg.tCanvasDelta.setLayerNocamera(com1, nocamera);
            avg.tCanvasDelta.setLayerNoshift(com1, noshift);
            if (topleft) {
                avg.tCanvasDelta.setLayerTopLeft(com1);
            }
            // The id is queued in syncList, and tick holds until that layer's action ends.
            if (sync) {
                syncList.add(com1);
                return true;
            }
        } else if ("capture".equals(com)) {
            avg.tCanvasDelta.captureLayer(com1);
        } else if ("show".equals(com)) {
            int x, y, opacity, order, rotate;
            float scalex, scaley;
            String filename, mode;
            boolean sync = false, ischar = false;
            // Layer ids in this fixed list load their image from "chr/"; any other id uses "img/".
            if ("ai".equals(com1) || "ena".equals(com1)
                    || "garuda".equals(com1) || "garuda2".equals(com1)
                    || "hyougo".equals(com1) || "kotetsu".equals(com1)
                    || "kotora".equals(com1) || "mao".equals(com1)
                    || "miki".equals(com1) || "mimi".equals(com1)
                    || "natsume".equals(com1) || "reo".equals(com1)
                    || "ryo".equals(com1) || "sumi".equals(com1)
                    || "umi".equals(com1)) {
                ischar = true;
            }
            filename = (ischar ? "chr/" : "img/") + scom[3] + ".img";
            // Unlike #layer set, x and y here go through TF.strToInt rather than getExpression.
            // Token 11 is the mode and token 12 is an optional "sync".
            x = TF.strToInt(scom[4]);
            y = TF.strToInt(scom[5]);
            scalex = TF.strToFloat(scom[6]);
            scaley = TF.strToFloat(scom[7]);
            rotate = TF.strToInt(scom[8]);
            opacity = TF.strToInt(scom[9]);
            order = TF.strToInt(scom[10]);
            mode = scom[11];
            if (scom.length > 12 && "sync".equals(scom[12])) sync = true;
            int time = 300;
            if (!ShowLayerMap.containsKey(mode)) mode = "fade";
            if ("notime".equals(mode)) time = 0;
            TPoint p = ShowLayerMap.get(mode);
            // In fade mode the layer appears at opacity 255, whatever token 9 says. A 100 ms fade
            // wipe is requested only with sync, when not skipping and when not flushing.
            if ("fade".equals(mode)) {
                avg.tCanvasDelta.setLayer(com1, filename, x, y, scalex, scaley, rotate, 255, order, ischar);
                if (!avg.isSkip() && currentTime != 0 && sync)
                    avg.tCanvasDelta.setWipe("fade", 100);
            } else {
                // For offset modes, the layer is placed at target plus offset with opacity 0, then
                // moved to the target and raised to token 9's opacity over 300 ms. While skipping
                // or flushing, no setLayer call is made and both animations get time 0.
                if (!avg.isSkip() && currentTime != 0)
                    avg.tCanvasDelta.setLayer(com1, filename, x + p.x, y + p.y, scalex, scaley, rotate, 0, order, ischar);
                else
                    time = 0;
                avg.tCanvasDelta.setLayerAnimationMove(com1, x, y, time, 1, currentTime, true);
                avg.tCanvasDelta.setLayerAnimationOpacity(com1, opacity, time, 1, currentTime, true);
            }
            // Image names starting with "ev" also mark the album entry; the name must be at least
            // two characters long.
            if ("ev".equals(scom[3].substring(0, 2))) {
                int index = avg.albumdata.getAlbumGlobalIndex(scom[3]);
                if (index != -1) {
                    avg.globaldata.flags.setAlbumFlag(index, true);
                }
            }
            if (sync) {
                syncList.add(com1);
                return true;
            }
        } else if ("hide".equals(com)) {
            // A 300 ms hide happens only with sync, when not skipping and when not flushing;
            // otherwise the time is 0. With sync, syncWait waits for every layer, not just one.
            if ("allchar".equals(com1) || "allchr".equals(com1)) {
                boolean sync = false;
                if (scom.length > 3 && "sync".equals(scom[3])) sync = true;
                avg.tCanvasDelta.hideLayerAllChar(
                        sync && !avg.isSkip() && currentTime != 0 ? 300 : 0, currentTime);
                if (sync) {
                    syncWait = true;
                    return true;
                }
            } else if ("all".equals(com1)) {
                boolean sync = false;
                if (scom.length > 3 && "sync".equals(scom[3])) sync = true;
                avg.tCanvasDelta.hideLayerAll(
                        sync && !avg.isSkip() && currentTime != 0 ? 300 : 0, currentTime);
                if (sync) {
                    syncWait = true;
                    return true;
                }
            } else {
                // Token 3 is the mode, token 4 the time and token 5 an optional "sync". The layer
                // is hidden at once for "notime", while skipping, or when flushing.
                String mode = scom[3];
                int time = TF.strToInt(scom[4]);
                boolean sync = false;
                if (scom.length > 5 && "sync".equals(scom[5])) sync = true;
                if (!ShowLayerMap.containsKey(mode)) mode = "fade";
                if ("notime".equals(mode) || avg.isSkip() || currentTime == 0) {
                    avg.tCanvasDelta.setLayerVisible(com1, false);
                } else {
                    TPoint p = ShowLayerMap.get(mode);
                    // The move is the negated show offset, so "→" (-200, 0) moves the layer 200 to
                    // the right as it fades to 0.
                    avg.tCanvasDelta.setLayerAnimationMoveOffset(com1, -p.x, -p.y, time, 1, currentTime, true);
                    avg.tCanvasDelta.setLayerAnimationMoveLoop(com1, false);
                    avg.tCanvasDelta.setLayerAnimationOpacity(com1, 0, time, 1, currentTime, true);
                    avg.tCanvasDelta.hideLayer(com1);
                }
                if (sync) {
                    syncList.add(com1);
                    return true;
                }
            }
        } else if ("exshow".equals(com)) {
            // Token 3 names the transition for setLayerShow, with an optional time in token 4 that
            // defaults to -1. While skipping, exshow does nothing and exhide hides the layer at
            // once.
            if (!avg.isSkip()) {
                int time = -1;
                if (scom.length > 4) time = TF.strToInt(scom[4]);
                avg.tCanvasDelta.setLayerShow(com1, scom[3], time, currentTime);
            }
        } else if ("exhide".equals(com)) {
            if (!avg.isSkip()) {
                int time = -1;
                if (scom.length > 4) time = TF.strToInt(scom[4]);
                avg.tCanvasDelta.setLayerShow(com1, scom[3], time, currentTime);
            } else {
                avg.tCanvasDelta.hideLayer(com1);
            }
        } else if ("delete".equals(com)) {
            // delete removes the layer now. afterdelete defers removal while animating, and
            // removes at once while skipping or flushing.
            avg.tCanvasDelta.deleteLayer(com1);
        } else if ("afterdelete".equals(com)) {
            if (!avg.isSkip() && currentTime != 0)
                avg.tCanvasDelta.setAfterDelete(com1);
            else
                avg.tCanvasDelta.deleteLayer(com1);
        } else if ("noshift".equals(com)) {
            // Turns noshift on unless token 3 is "off".
            boolean noshift = true;
            if (scom.length > 3 && scom[3].equals("off")) noshift = false;
            avg.tCanvasDelta.setLayerNoshift(com1, noshift);
        } else if ("mask".equals(com)) {
            avg.tCanvasDelta.setLayerMask(com1, "img/" + scom[3] + ".img");
        } else if ("blur".equals(com)) {
            // blur has no effect
        } else if ("file".equals(com)) {
            // Swaps the image of an existing layer. Token 4 set to "chr" or "char" picks the
            // "chr/" folder; otherwise "img/" is used and the album entry is marked.
            boolean ischar = false;
            if (scom.length > 4 && ("chr".equals(scom[4]) || "char".equals(scom[4])))
                ischar = true;
            String filename = (ischar ? "chr/" : "img/") + scom[3] + ".img";
            avg.tCanvasDelta.setFilename(com1, filename);
            if (!ischar) {
                int index = avg.albumdata.getAlbumGlobalIndex(scom[3]);
                if (index != -1) {
                    avg.globaldata.flags.setAlbumFlag(index, true);
                }
            }
        } else if ("move".equals(com)) {
            // Tokens 3 and 4 are x/y expressions and token 5 is the time. Token 6, if present, is
            // parsed as accel even when it is an option word such as "sync". Option words are read
            // from token 6 on.
            int x, y, time, accel;
            boolean offset = false, sync = false;
            x = getExpression(scom[3]);
            y = getExpression(scom[4]);
            time = TF.strToInt(scom[5]);
            if (scom.length > 6)
                accel = TF.strToInt(scom[6]);
            else
                accel = 1;
            for (int i = 6; i < scom.length; i++) {
                String str = scom[i];
                if ("offset".equals(str)) offset = true;
                else if ("sync".equals(str)) sync = true;
                else if ("nosync".equals(str)) sync = false;
            }
            if (avg.isSkip() || currentTime == 0) time = 0;
            // With "offset", x and y are passed as relative to the current position.
            avg.tCanvasDelta.setLayerAnimationMove(com1, x, y, time, accel, currentTime, true, offset);
            avg.tCanvasDelta.setLayerAnimationMoveLoop(com1, false);
            if (sync) {
                syncList.add(com1);
                return true;
            }
        } else if ("moveaction".equals(com)) {
            // Token 3 is a ':'-separated list of "x,y,time[,accel]" steps, and option words follow
            // from token 4.
            int x, y, time, accel;
            x = y = 0;
            String[] param;
            String param2 = scom[3];
            boolean offset = false, change = true, sync = false, loop = false;
            int vx = 0, vy = 0;
            for (int i = 4; i < scom.length; i++) {
                String str = scom[i];
                if ("offset".equals(str)) offset = true;
                else if ("change".equals(str)) change = true;
                else if ("nochange".equals(str)) change = false;
                else if ("sync".equals(str)) sync = true;
                else if ("nosync".equals(str)) sync = false;
                else if ("loop".equals(str)) loop = true;
            }
            // Stops the current move first so the new steps begin from a clean state.
            avg.tCanvasDelta.stopLayerAnimationMove(com1);
            param = param2.split(":");
            for (int i = 0; i < param.length; i++) {
                String[] param3 = param[i].split(",");
                x = TF.strToInt(param3[0]);
                // The running sums give the total shift applied when skipping with "offset". The
                // steps "0,-10,200:0,10,200" sum to (0, 0), so a skipped offset bounce leaves the
                // layer in place.
                vx += x;
                y = TF.strToInt(param3[1]);
                vy += y;
                time = TF.strToInt(param3[2]);
                if (param3.length > 3)
                    accel = TF.strToInt(param3[3]);
                else
                    accel = 1;
                if (!avg.isSkip() && currentTime != 0)
                    avg.tCanvasDelta.setLayerAnimationMove2(com1, x, y, time, accel, currentTime, change, offset);
            }
            if (!avg.isSkip() && currentTime != 0) {
                avg.tCanvasDelta.setLayerAnimationMoveLoop(com1, loop);
                if (sync) {
                    // A looping action is never added to syncList, since it would never finish,
                    // but sync still ends the pass.
                    if (!loop)
                        syncList.add(com1);
                    return true;
                }
            } else {
                // When skipping or flushing, the end state is set directly: the summed shift with
                // "offset", or the last step's x and y otherwise, and only when "change" is on.
                if (offset) {
                    if (change && (vx != 0 || vy != 0))
                        avg.tCanvasDelta.setLayerXY(com1, vx, vy, offset);
                } else if (change)
                    avg.tCanvasDelta.setLayerXY(com1, x, y, offset);
            }

        } else if ("amove".equals(com)) {
            // Words that are not options are passed on unchanged as the action list. It runs when
            // looping, even while skipping, or when animating normally. With sync this returns
            // true even when nothing was started.
            List<String> list = new ArrayList<String>();
            boolean loop = false, sync = false;
            for (int i = 3; i < scom.length; i++) {
                String str = scom[i];
                if ("loop".equals(str)) loop = true;
                else if ("sync".equals(str)) sync = true;
                else if ("nosync".equals(str)) sync = false;
                else list.add(str);
            }
            if (list.size() > 0) {
                if (loop || !avg.isSkip() && currentTime != 0)
                    avg.tCanvasDelta.setLayerActionMove(com1, list, loop, currentTime);
            }
            if (sync) {
                if (!loop)
                    syncList.add(com1);
                return true;
            }
        } else if ("scale".equals(com)) {
            // Tokens 3 and 4 are the x/y scale, token 5 the time and token 6 the accel. A "sync"
            // is accepted at token 6 or 7.
            float scalex, scaley;
            int time, accel;
            boolean sync = false;
            scalex = TF.strToFloat(scom[3]);
            scaley = TF.strToFloat(scom[4]);
            time = TF.strToInt(scom[5]);
            if (scom.length > 6)
                accel = TF.strToInt(scom[6]);
            else
                accel = 1;
            if ((scom.length > 6 && "sync".equals(scom[6])) || (scom.length > 7 && "sync".equals(scom[7]))) sync = true;
            if (avg.isSkip() || currentTime == 0) time = 0;
            avg.tCanvasDelta.setLayerAnimationScale(com1, scalex, scaley, time, accel, currentTime, true);
            avg.tCanvasDelta.setLayerAnimationScaleLoop(com1, false);
            if (sync) {
                syncList.add(com1);
                return true;
            }
        } else if ("scaleaction".equals(com)) {
            // Token 3 lists "sx,sy,time[,accel]" steps separated by ':'. When skipping or
            // flushing, only the last step's scale is applied, and only if "change" is on.
            float scalex, scaley;
            int time, accel;
            String[] param;
            String param2 = scom[3];
            boolean change = true, sync = false, loop = false;
            for (int i = 4; i < scom.length; i++) {
                String str = scom[i];
                if ("change".equals(str)) change = true;
                else if ("nochange".equals(str)) change = false;
                else if ("sync".equals(str)) sync = true;
                else if ("nosync".equals(str)) sync = false;
                else if ("loop".equals(str)) loop = true;
            }
            avg.tCanvasDelta.stopLayerAnimationScale(com1);
            param = param2.split(":");
            scalex = scaley = 1.0f;
            for (int i = 0; i < param.length; i++) {
                String[] param3 = param[i].split(",");
                scalex = TF.strToFloat(param3[0]);
                scaley = TF.strToFloat(param3[1]);
                time = TF.strToInt(param3[2]);
                if (param3.length > 3)
                    accel = TF.strToInt(param3[3]);
                else
                    accel = 1;
                if (!avg.isSkip() && currentTime != 0)
                    avg.tCanvasDelta.setLayerAnimationScale2(com1, scalex, scaley, time, accel, currentTime, change);
            }
            if (!avg.isSkip() && currentTime != 0) {
                avg.tCanvasDelta.setLayerAnimationScaleLoop(com1, loop);
                if (sync) {
                    if (!loop)
                        syncList.add(com1);
                    return true;
                }
            } else {
                if (change)
                    avg.tCanvasDelta.setLayerScale(com1, scalex, scaley);
            }

        } else if ("rotate".equals(com)) {
            // Token 3 is the angle, token 4 the time and token 5 the accel. A "sync" is accepted
            // at token 5 or 6.
            int rotate;
            int time, accel;
            boolean sync = false;
            rotate = TF.strToInt(scom[3]);
            time = TF.strToInt(scom[4]);
            if (scom.length > 5)
                accel = TF.strToInt(scom[5]);
            else
                accel = 1;
            if ((scom.length > 5 && "sync".equals(scom[5])) || (scom.length > 6 && "sync".equals(scom[6]))) sync = true;
            if (avg.isSkip() || currentTime == 0) time = 0;
            avg.tCanvasDelta.setLayerAnimationRotate(com1, rotate, time, accel, currentTime, true);
            avg.tCanvasDelta.setLayerAnimationRotateLoop(com1, false);
            if (sync) {
                syncList.add(com1);
                return true;
            }
        } else if ("rotateaction".equals(com)) {
            // Token 3 lists "angle,time[,accel]" steps separated by ':'. When skipping or
            // flushing, the last angle is applied if "change" is on.
            int time, accel;
            int rotate = 0;
            String[] param;
            String param2 = scom[3];
            boolean change = true, sync = false, loop = false;
            for (int i = 4; i < scom.length; i++) {
                String str = scom[i];
                if ("change".equals(str)) change = true;
                else if ("nochange".equals(str)) change = false;
                else if ("sync".equals(str)) sync = true;
                else if ("nosync".equals(str)) sync = false;
                else if ("loop".equals(str)) loop = true;
            }
            avg.tCanvasDelta.stopLayerAnimationRotate(com1);
            param = param2.split(":");
            for (int i = 0; i < param.length; i++) {
                String[] param3 = param[i].split(",");
                rotate = TF.strToInt(param3[0]);
                time = TF.strToInt(param3[1]);
                if (param3.length > 2)
                    accel = TF.strToInt(param3[2]);
                else
                    accel = 1;
                if (!avg.isSkip() && currentTime != 0)
                    avg.tCanvasDelta.setLayerAnimationRotate2(com1, rotate, time, accel, currentTime, change);
            }
            if (!avg.isSkip() && currentTime != 0) {
                avg.tCanvasDelta.setLayerAnimationRotateLoop(com1, loop);
                if (sync) {
                    if (!loop)
                        syncList.add(com1);
                    return true;
                }
            } else {
                if (change)
                    avg.tCanvasDelta.setLayerRotate(com1, rotate);
            }

        } else if ("opacity".equals(com)) {
            // Token 3 is the target opacity, token 4 the time and token 5 the accel. A "sync" is
            // accepted at token 5 or 6.
            int opacity, time, accel;
            boolean sync = false;
            opacity = TF.strToInt(scom[3]);
            time = TF.strToInt(scom[4]);
            if (scom.length > 5)
                accel = TF.strToInt(scom[5]);
            else
                accel = 1;
            if ((scom.length > 5 && "sync".equals(scom[5])) || (scom.length > 6 && "sync".equals(scom[6]))) sync = true;
            if (avg.isSkip() || currentTime == 0) time = 0;
            avg.tCanvasDelta.setLayerAnimationOpacity(com1, opacity, time, accel, currentTime, true);
            avg.tCanvasDelta.setLayerAnimationOpacityLoop(com1, false);
            if (sync) {
                syncList.add(com1);
                return true;
            }
        } else if ("opacity2".equals(com)) {
            int opacity, time, accel;
            boolean sync = false;
            opacity = TF.strToInt(scom[3]);
            time = TF.strToInt(scom[4]);
            if (scom.length > 5)
                accel = TF.strToInt(scom[5]);
            else
                accel = 1;
            if ((scom.length > 5 && "sync".equals(scom[5])) || (scom.length > 6 && "sync".equals(scom[6]))) sync = true;
            // Unlike #layer opacity, skip mode keeps the timed fade; only a flush makes it
            // instant.
            if (currentTime == 0) time = 0;
            avg.tCanvasDelta.setLayerAnimationOpacity(com1, opacity, time, accel, currentTime, true);
            avg.tCanvasDelta.setLayerAnimationOpacityLoop(com1, false);
            if (sync) {
                syncList.add(com1);
                return true;
            }
        } else if ("opacityaction".equals(com)) {
            // Token 3 lists "opacity,time[,accel]" steps separated by ':'. "noskip" keeps the
            // steps animating even while skipping.
            int opacity, time, accel;
            String[] param;
            String param2 = scom[3];
            boolean change = true, sync = false, loop = false, skip = true;
            for (int i = 4; i < scom.length; i++) {
                String str = scom[i];
                if ("change".equals(str)) change = true;
                else if ("nochange".equals(str)) change = false;
                else if ("sync".equals(str)) sync = true;
                else if ("nosync".equals(str)) sync = false;
                else if ("loop".equals(str)) loop = true;
                else if ("noskip".equals(str)) skip = false;
            }
            avg.tCanvasDelta.stopLayerAnimationOpacity(com1);
            param = param2.split(":");
            opacity = 0;
            // skip is true only when skip mode is on and "noskip" was not given.
            skip = skip && avg.isSkip();
            for (int i = 0; i < param.length; i++) {
                String[] param3 = param[i].split(",");
                opacity = TF.strToInt(param3[0]);
                time = TF.strToInt(param3[1]);
                if (param3.length > 2)
                    accel = TF.strToInt(param3[2]);
                else
                    accel = 1;
                if (!skip && currentTime != 0)
                    avg.tCanvasDelta.setLayerAnimationOpacity2(com1, opacity, time, accel, currentTime, change);
            }
            if (!skip && currentTime != 0) {
                avg.tCanvasDelta.setLayerAnimationOpacityLoop(com1, loop);
                if (sync) {
                    if (!loop)
                        syncList.add(com1);
                    return true;
                }
            } else {
                // When skipping or flushing, the last step's opacity is set directly if "change"
                // is on.
                if (change)
                    avg.tCanvasDelta.setLayerOpacity(com1, opacity);
            }
        } else if ("anim".equals(com)) {
            // Token 3 and token 5 are passed through unchanged, with token 4 parsed as an int.
            avg.tCanvasDelta.setAnim(com1, scom[3], TF.strToInt(scom[4]), scom[5]);
        } else if ("center".equals(com)) {
            int x, y;
            x = TF.strToInt(scom[3]);
            y = TF.strToInt(scom[4]);
            avg.tCanvasDelta.setLayerCenter(com1, x, y);
        } else if ("order".equals(com)) {
            // Sets the layer's order to the given value; front and back below move it to either
            // end instead.
            int order = TF.strToInt(scom[3]);
            avg.tCanvasDelta.changeLayerOrder(com1, order);
        } else if ("front".equals(com)) {
            avg.tCanvasDelta.frontLayerOrder(com1);
        } else if ("back".equals(com)) {
            avg.tCanvasDelta.backLayerOrder(com1);
        } else if ("owner".equals(com)) {
            avg.tCanvasDelta.setLayerOwnerId(com1, scom[3]);
        } else if ("sync".equals(com)) {
            // Without an id, tick waits for every layer; with an id, it waits for that layer. This
            // always ends the pass.
            if (com1 == null)
                syncWait = true;
            else
                syncList.add(com1);
            return true;
        } else if ("stopaction".equals(com)) {
            // stopaction and stopaction2 differ only in the extra true passed to
            // stopLayerAnimationAll.
            boolean sync = false;
            if (scom.length > 3 && "sync".equals(scom[3])) sync = true;
            avg.tCanvasDelta.stopLayerAnimationAll(com1);
            if (sync) {
                syncList.add(com1);
                return true;
            }
        } else if ("stopaction2".equals(com)) {
            boolean sync = false;
            if (scom.length > 3 && "sync".equals(scom[3])) sync = true;
            avg.tCanvasDelta.stopLayerAnimationAll(com1, true);
            if (sync) {
                syncList.add(com1);
                return true;
            }
        } else if ("shake".equals(com)) {
            // Runs only when the effect setting is on. Tokens 3 to 7 are the vertical amount,
            // horizontal amount, their intervals and the time.
            if (avg.globaldata.environment.getEffectMode()) {
                int v, h, vinterval, hinterval, time;
                v = TF.strToInt(scom[3]);
                h = TF.strToInt(scom[4]);
                vinterval = TF.strToInt(scom[5]);
                hinterval = TF.strToInt(scom[6]);
                time = TF.strToInt(scom[7]);
                boolean sync = false;
                if (scom.length > 8 && "sync".equals(scom[8])) sync = true;
                // && binds tighter than ||, so the shake runs when animating normally or when time
                // is 0. Otherwise, while skipping or flushing, the layer's animations are stopped.
                if (!avg.isSkip() && currentTime != 0 || time == 0)
                    avg.tCanvasDelta.setLayerShake(com1, v, h, vinterval, hinterval, time, currentTime);
                else
                    avg.tCanvasDelta.stopLayerAnimationAll(com1);
                if (sync) {
                    syncList.add(com1);
                    return true;
                }
            }
        } else if ("quake".equals(com)) {
            if (avg.globaldata.environment.getEffectMode()) {
                int vertical, horizontal, interval, time;
                vertical = TF.strToInt(scom[3]);
                horizontal = TF.strToInt(scom[4]);
                interval = TF.strToInt(scom[5]);
                time = TF.strToInt(scom[6]);
                // Same rule as shake: quake runs when animating normally or when time is 0, and
                // otherwise stops the layer's animations.
                if (!avg.isSkip() && currentTime != 0 || time == 0)
                    avg.tCanvasDelta.setLayerQuake(com1, vertical, horizontal, interval, time, currentTime);
                else
                    avg.tCanvasDelta.stopLayerAnimationAll(com1);
            }
        } else if ("negative".equals(com)) {
            boolean sync = false;
            if (scom.length > 3 && "sync".equals(scom[3])) sync = true;
            // Only the word "true" turns negative mode on; any other word turns it off. invalidate
            // then asks the view to redraw.
            avg.tCanvasDelta.setNegative("true".equals(com1));
            avg.tCanvasDelta.invalidate();
            if (sync) {
                // This sync adds nothing to syncList; it only ends the pass.
                return true;
            }
        } else if ("camera".equals(com)) {
            int x, y, time;
            float scale;
            boolean sync = false;
            // Camera takes no layer id, so the fields shift down: token 2 is x, 3 is y, 4 is
            // scale, 5 is time and 6 is an optional sync.
            x = TF.strToInt(scom[2]);
            y = TF.strToInt(scom[3]);
            scale = TF.strToFloat(scom[4]);
            time = TF.strToInt(scom[5]);
            if (scom.length > 6 && "sync".equals(scom[6])) sync = true;
            if (avg.isSkip() || currentTime == 0)
                time = 0;
            avg.tCanvasDelta.setCamera(x, y, scale, time, currentTime);
            if (sync) {
                // The word "camera" is what goes into syncList, so tick waits while
                // isLayerAction("camera") holds.
                syncList.add(com);
                return true;
            }
        }
        // Returning false lets tick read the next line in the same pass.
        return false;
    }

    // face commands are accepted but have no effect
    private boolean comFace(String[] scom, long currentTime) {
        if ("clear".equals(scom[1])) {
        } else if (4 <= scom.length) {
        }
        // Returning false lets tickDelay go on to the next due entry after a delayed face command.
        return false;
    }

    /**
     * "stop [arg]" stops the BGM track and clears the recorded BGM. Otherwise token 1 is the name
     * and token 2 the loop count, defaulting to 0. The path and loop count are recorded so a load
     * can restore the music.
     */
    private boolean comBGM(String[] scom, long currentTime) {
        if ("stop".equals(scom[1])) {
            // A third token goes through Integer.valueOf, which throws NumberFormatException for
            // text that is not a number.
            if (3 <= scom.length) avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, Integer.valueOf(scom[2]));
            else avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            avg.localdata.script.setBGM(null, 0);
        } else {
            int loopCount = 0; //loop count
            if (3 <= scom.length)
                loopCount = TF.strToInt(scom[2]);
            String path = BGMPath + scom[1] + BGMExt;
            avg.tmediaplayer.play(TMediaPlayer.TrackBGM, path, false, loopCount);
            avg.localdata.script.setBGM(path, loopCount);
        }
        // Always returns true, so tickDelay ends its pass after one delayed BGM command.
        return true;
    }

    /**
     * The "ex" form addresses sound track n on media track n + 1; the plain form uses TrackSE0.
     * The loop count defaults to 1. A path is recorded only when the loop count is 0, and null is
     * recorded otherwise. For example, "#se ex 2 rain 0" plays "se/rain.snd" on track 3 and
     * records it for sound track 2.
     */
    private boolean comSE(String[] scom, long currentTime) {
        if ("ex".equals(scom[1])) {
            int track = TF.strToInt(scom[2]);
            if ("stop".equals(scom[3])) {
                avg.tmediaplayer.stop(track + 1, true);
                avg.localdata.script.setSE(track, null, 0);
            } else if ("wait".equals(scom[3])) {
                // A "wait" plays nothing new and hands off to avg.startSEWait.
                avg.startSEWait();
            } else {
                int loopCount = 1;
                if (4 < scom.length) loopCount = TF.strToInt(scom[4]);
                String path = SEPath + scom[3] + SEExt;
                avg.tmediaplayer.play(track + 1, path, false, loopCount);
                avg.localdata.script.setSE(track, loopCount != 0 ? null : path, 0);
            }
        } else if ("stop".equals(scom[1])) {
            avg.tmediaplayer.stop(TMediaPlayer.TrackSE0, true);
            avg.localdata.script.setSE(null, 0);
        } else if ("wait".equals(scom[1])) {
            avg.startSEWait();
        } else {
            int loopCount = 1;
            if (3 <= scom.length)
                loopCount = TF.strToInt(scom[2]);
            String path = SEPath + scom[1] + SEExt;
            avg.tmediaplayer.play(TMediaPlayer.TrackSE0, path, false, loopCount);
            avg.localdata.script.setSE(loopCount != 0 ? null : path, 0);
        }
        // Always returns true, so tickDelay ends its pass after one delayed sound.
        return true;
    }

    /**
     * count is the vibration length in milliseconds, and nothing happens when the vibration
     * setting is off.
     */
    private void vibrate(long count) {
        if (avg.globaldata.environment.getVibrationMode()) {
            Vibrator vr = (Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE);
            vr.vibrate(count);
        }
    }

    /**
     * Tries label first, as a #label in the current script, then as a script file name through
     * nextScript. A found label puts the counter on the #label line itself, which then runs as a
     * debug-only command.
     */
    public boolean gotoLabelorFile(String label) {
        boolean ok = false;
        int counter = gotoLabel(label);
        if (counter != -1) {
            scriptCounter = counter;
            ok = true;
        } else {
            // A failed file load restores the status name and steps scriptCounter back one, so the
            // command that asked for the jump runs again on the next tick.
            ok = nextScript(label);
        }
        return ok;
    }

    /**
     * Scans every line from the top and returns the index of the first line whose first non-blank
     * character is '#', followed by "label" in any case and then a word equal to label. Returns -1
     * when none matches.
     */
    private int gotoLabel(String label) {
        for (int i = 0; i < scriptSource.size(); i++) {
            int length = scriptSource.get(i).length();
            int ofs = TF.skipSpace(scriptSource.get(i), 0);
            if (ofs < length) {
                final char c = scriptSource.get(i).charAt(ofs);
                final int start = ofs + 1;
                if ('#' == c) {
                    if (length >= start + 5 && "label".equals(
                            scriptSource.get(i).substring(start, start + 5).toLowerCase())) {
                        int idx = TF.skipSpace(scriptSource.get(i), start + 5);
                        int start2 = idx;
                        idx = TF.skipWord(scriptSource.get(i), idx);
                        // The word on the line is lower-cased but label is not. Labels from tick
                        // and select tokens are already lower-case, so this matches them without
                        // regard to case.
                        if (label.equals(
                                scriptSource.get(i).substring(start2, idx).toLowerCase())) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    private int gotoEndif(int counter) {
        int i = counter;
        while (i < scriptSource.size()) {
            int length = scriptSource.get(i).length();
            int ofs = TF.skipSpace(scriptSource.get(i), 0);
            if (ofs < length) {
                final char c = scriptSource.get(i).charAt(ofs);
                final int start = ofs + 1;
                if ('#' == c) {
                    if (length >= start + 5 && "endif".equals(
                            scriptSource.get(i).substring(start, start + 5).toLowerCase())) {
                        return i + 1;
                    } else if (length >= start + 2 && "if".equals(
                            scriptSource.get(i).substring(start, start + 2).toLowerCase())) {
                        i = gotoEndif(i + 1);
                        continue;
                    }
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * Scans from counter for the first #else, true #elseif, or #endif at this depth, and returns
     * the index after it. A false #elseif is passed over, nested #if blocks are skipped through
     * gotoEndif, and -1 means none was found.
     */
    private int gotoElse(int counter) {
        int i = counter;
        while (i < scriptSource.size()) {
            String com = scriptSource.get(i);
            int length = com.length();
            int ofs = TF.skipSpace(com, 0);
            if (ofs < length) {
                final char c = com.charAt(ofs);
                final int start = ofs + 1;
                if ('#' == c) {
                    // "elseif" is tested before "else" because an "#elseif" line also starts with
                    // "else".
                    if (length >= start + 6 && "elseif".equals(
                            com.substring(start, start + 6).toLowerCase())) {
                        int idx = TF.skipSpace(com, start + 6);
                        // The condition is the first space-separated word after "elseif", taken
                        // from the raw line, so it keeps its original case.
                        String[] temp = com.substring(idx).split(" ");
                        if (checkExpression(temp[0])) return i + 1;
                    } else if (length >= start + 4 && "else".equals(
                            com.substring(start, start + 4).toLowerCase())) {
                        return i + 1;
                    } else if (length >= start + 5 && "endif".equals(
                            com.substring(start, start + 5).toLowerCase())) {
                        return i + 1;
                    } else if (length >= start + 2 && "if".equals(
                            com.substring(start, start + 2).toLowerCase())) {
                        i = gotoEndif(i + 1);
                        continue;
                    }
                }
            }
            i++;
        }
        return -1;
    }

    public boolean nextScript(String filename) {
        boolean ok = false;
        String last = avg.localdata.script.getStatus().getName();
        if (!loadScript(filename)) {
            avg.localdata.script.getStatus().setName(last);
            // analysis has already passed the command that called this, so stepping back one makes
            // that command run again on the next tick.
            scriptCounter--;
        } else {
            avg.localdata.script.getStatus().setName2(filename);
            avg.localdata.script.getStatus().setCounter(0);
            ok = true;
        }
        return ok;
    }

    /**
     * Like nextScript(String) but starts at the given line, which is recorded in the status as
     * well. The line is not range-checked.
     */
    public boolean nextScript(String filename, int line) {
        String last = avg.localdata.script.getStatus().getName();
        boolean ok = false;
        if (!loadScript(filename)) {
            avg.localdata.script.getStatus().setName(last);
            scriptCounter--;
        } else {
            scriptCounter = line;
            avg.localdata.script.getStatus().setName2(filename);
            avg.localdata.script.getStatus().setCounter(line);
            ok = true;
        }
        return ok;
    }

    public boolean nextScript(String filename, String label) {
        boolean ok = false;
        String last = avg.localdata.script.getStatus().getName();
        if (!loadScript(filename)) {
            avg.localdata.script.getStatus().setName(last);
            scriptCounter--;
        } else {
            int counter = gotoLabel(label);
            if (counter != -1) {
                scriptCounter = counter;
                avg.localdata.script.getStatus().setName2(filename);
                avg.localdata.script.getStatus().setCounter(counter);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Captures the caller's status name and scriptCounter, which is already past the #call line,
     * so a later return resumes after the call. The position is pushed only after a successful
     * load.
     */
    private boolean callScript(String filename) {
        ScriptStatus data = new ScriptStatus();
        data.name = avg.localdata.script.getStatus().getName();
        data.counter = scriptCounter;
        boolean ok = false;
        if (!loadScript(filename)) {
            avg.localdata.script.getStatus().setName(data.name);
            scriptCounter = data.counter;
            // Restores the caller's counter, then steps back one so the #call line runs again on
            // the next tick.
            scriptCounter--;
        } else {
            avg.localdata.script.pushStack(data);
            ok = true;
        }
        return ok;
    }

    /**
     * Pops the caller's position and reloads that script at the saved counter. If the load fails,
     * the entry is pushed back and the #return line runs again. Any exception from the pop or the
     * load is caught and reported as false.
     */
    private boolean returnScript() {
        boolean ok = false;
        try {
            ScriptStatus data = avg.localdata.script.popStack();
            String last = avg.localdata.script.getStatus().getName();
            if (!loadScript(data.name)) {
                avg.localdata.script.pushStack(data);
                avg.localdata.script.getStatus().setName(last);
                scriptCounter--;
            } else {
                scriptCounter = data.counter;
                ok = true;
            }
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * The selectnum lines after the command are the captions. Bit i of flag1 decides whether
     * option i is shown, and bit i of flag1 & flag2 whether it is enabled. Labels come from token
     * i + commandoffset. Every caption line is consumed whether or not it is shown. Returns false,
     * with the lines skipped, when no option is shown.
     */
    private boolean setSelectMenu(int selectnum, int flag1, int flag2, int commandoffset) {
        boolean ok = false;
        int count = 0;
        boolean useflag[] = new boolean[selectnum];
        for (int i = 0; i < selectnum; i++) {
            // Java masks int shift distances to 5 bits, so option 32 would test bit 0 again.
            if (0 != ((1 << i) & flag1)) {
                useflag[i] = true;
                count++;
            } else {
                useflag[i] = false;
            }
        }
        if (count == 0) {
            scriptCounter += selectnum;
        } else {
            select = new Select[count];
            for (int i = 0, p = 0; i < selectnum; i++) {
                if (useflag[i]) {
                    select[p] = new Select();
                    select[p].label = scriptCommand[i + commandoffset];
                    // The caption is the script line at the current counter from its first
                    // non-blank character; the counter moves one line per option below.
                    select[p].caption = scriptSource.get(scriptCounter).substring(
                            TF.skipSpace(scriptSource.get(scriptCounter), 0),
                            scriptSource.get(scriptCounter).length());
                    // Keeps the option's original position, so the chosen entry can be reported
                    // even when earlier options were hidden.
                    select[p].index = (byte) i;
                    select[p].enabled = 0 != ((flag1 & flag2) & (1 << i));
                    p++;
                }
                scriptCounter++;
            }
            ok = true;
        }
        return ok;
    }

    /**
     * index is a position in select, which holds only the shown options. A valid choice jumps to
     * its label or file. If that fails, the status name is set to the label's script path and the
     * phases switch to loading it. An index at or past the end just resumes the script.
     */
    public void decidedSelectMenu(int index) {
        LogUtil.log("--decidedSelectMenu");
        if (index < select.length) {
            if (!gotoLabelorFile(select[index].label)) {
                LogUtil.log("--decidedSelectMenu:http");
                avg.localdata.script.getStatus().setName(ScriptPath + select[index].label + ScriptExt);
                avg.setPhase(TStatus.PScriptLoad);
                avg.setPhaseStack();
                avg.setPhase(TStatus.PScriptWaitedToRead);
            } else {
                avg.setPhase(TStatus.PScriptTick);
            }
        } else {
            avg.setPhase(TStatus.PScriptTick);
        }
        // The select flag stores the option's original position under selectNo, or 0 when index
        // was out of range.
        if (avg.isSelectFlag())
            avg.globaldata.flags.addSelectFlag(selectNo, index < select.length ? select[index].index : 0);
        // Local flag 0 receives the shown-list index, which can differ from the original position
        // when options were hidden.
        avg.localdata.flags.setLocalFlag(0, index);
    }

    /**
     * Turns a token into a FlagParam by its first character. 's', 't' and 'f' mean global,
     * title-menu and local flags, with the index read from the rest ("f12" is local flag 12). 'b',
     * 'd', 'p', 'm' and 'a' give current state values. '$' gives a named flag. Anything else keeps
     * the whole token as a value.
     */
    private FlagParam analysisFlag(String str) {
        FlagParam flag;
        int index = 1;
        char c = str.charAt(0);
        flag = new FlagParam();
        if (c == 's' || c == 'S') {
            flag.type = FlagTypeGlobal;
        } else if (c == 't' || c == 'T') {
            flag.type = FlagTypeTitleMenu;
        } else if (c == 'f' || c == 'F') {
            flag.type = FlagTypeLocal;
        } else if (c == 'b' || c == 'B') {
            // Letters are checked before any number parsing, so any token starting with one of
            // these letters, in either case, reads that state.
            flag.type = FlagTypeValue;
            flag.index = avg.authentication.bought ? 1 : 0;
            return flag;
        } else if (c == 'd' || c == 'D') {
            flag.type = FlagTypeValue;
            flag.index = avg.globaldata.environment.getDownloadedFiles();
            return flag;
        } else if (c == 'p' || c == 'P') {
            flag.type = FlagTypeValue;
            flag.index = avg.isSkip() ? 1 : 0;
            return flag;
        } else if (c == 'm' || c == 'M') {
            flag.type = FlagTypeValue;
            flag.index = avg.isMemorymodeFlag() ? 1 : 0;
            return flag;
        } else if (c == 'a' || c == 'A') {
            flag.type = FlagTypeValue;
            flag.index = avg.settings.adultMode ? 1 : 0;
            return flag;
        } else if (c == '$') {
            flag.type = FlagTypeKey;
            flag.key = str;
            return flag;
        } else {
            // The index stays 0 here so the whole token, not the text after the first character,
            // is parsed.
            flag.type = FlagTypeValue;
            index = 0;
        }
        flag.index = TF.strToInt(str.substring(index, str.length()));
        return flag;
    }

    /**
     * Reads the value a FlagParam stands for. A title-menu flag gives 1 unless it is false, and
     * then 0. A named flag is parsed from the global string first, then the local one. A missing
     * or non-numeric string gives 0. A value type returns its index.
     */
    private int getFlag(FlagParam flag) {
        int result = 1;
        if (flag.type == FlagTypeGlobal)
            result = avg.globaldata.flags.getGlobalFlag(flag.index);
        else if (flag.type == FlagTypeTitleMenu) {
            if (avg.globaldata.flags.getTitleMenuFlag(flag.index) == false)
                result = 0;
        } else if (flag.type == FlagTypeLocal)
            result = avg.localdata.flags.getLocalFlag(flag.index);
        else if (flag.type == FlagTypeKey) {
            result = 0;
            String str = avg.globaldata.flags.getGlobalFlag(flag.key);
            if (str != null) {
                try {
                    result = Integer.parseInt(str);
                } catch (Exception e) {
                }
            } else {
                str = avg.localdata.flags.getLocalFlag(flag.key);
                if (str != null) {
                    try {
                        result = Integer.parseInt(str);
                    } catch (Exception e) {
                    }
                }
            }
        } else
            result = flag.index;
        return result;
    }

    /**
     * Title-menu flags store false only for 0 and true for anything else. Key and value types are
     * not written.
     */
    private void setFlag(FlagParam flag, int value) {
        if (flag.type == FlagTypeGlobal)
            avg.globaldata.flags.setGlobalFlag(flag.index, value);
        else if (flag.type == FlagTypeTitleMenu)
            avg.globaldata.flags.setTitleMenuFlag(flag.index, value == 0 ? false : true);
        else if (flag.type == FlagTypeLocal)
            avg.localdata.flags.setLocalFlag(flag.index, value);
    }

    private void initializeKidoku() {
        kidokuPointerList.clear();
        int count = 0;
        for (int i = 0; i < scriptSource.size(); i++) {
            final String com = scriptSource.get(i);
            int len = com.length();
            int ofs = TF.skipSpace(com, 0);
            if (ofs < len) {
                char c = com.charAt(ofs);
                if (c == '*' || c == '+') {
                    kidokuPointerList.put(i, count++);
                }
            }
        }
        if (count > 0)
            avg.globaldata.flags.makeKidokuFlag(scriptName, count);
    }

    /**
     * Returns true when the operand, or a "$" flag's value, is neither all digits nor 'f' or 's'
     * followed by digits. An unset "$" flag returns false. A lone "$" is checked as the text
     * itself.
     */
    private boolean chkString(String str) {
        boolean ok = false;
        String s = str;
        if (2 <= str.length() && str.charAt(0) == '$') {
            s = avg.localdata.flags.getLocalFlag(str);
            if (s == null)
                return ok;
        }
        // This decides which comparisons are done as strings: "$name==alice" does, while "f1==3"
        // falls through to the numeric evaluator.
        if (!s.matches("^[0-9]+$") && !s.matches("^[fs][0-9]+$"))
            ok = true;
        return ok;
    }

    /**
     * Tries three string forms first: a single "==", a single "!=", and the fixed "||" chain in
     * the regex below. Both sides of the first two must be non-numeric by chkString. Anything else
     * is parsed into a tree, flattened onto stackTree and evaluated on stackPolish; the result is
     * true when it is nonzero.
     */
    public boolean checkExpression(String expression) {
        // The split must give exactly two parts, so "a==b==c" goes to the numeric path.
        String temp[] = expression.split("==");
        if (2 == temp.length && chkString(temp[0]) && chkString(temp[1])) {
            String left, right;
            if (temp[0].charAt(0) == '$')
                left = avg.localdata.flags.getLocalFlag(temp[0]);
            else
                left = temp[0];
            if (temp[1].charAt(0) == '$')
                right = avg.localdata.flags.getLocalFlag(temp[1]);
            else
                right = temp[1];
            return left.equals(right);
        } else if (2 == (temp = expression.split("!=")).length && chkString(temp[0]) && chkString(temp[1])) {
            // Both operands must again pass chkString, and "$" operands are read from local flags.
            String left, right;
            if (temp[0].charAt(0) == '$')
                left = avg.localdata.flags.getLocalFlag(temp[0]);
            else
                left = temp[0];
            if (temp[1].charAt(0) == '$')
                right = avg.localdata.flags.getLocalFlag(temp[1]);
            else
                right = temp[1];
            return !left.equals(right);
        } else if (expression.matches("\\$f\\.www==\\$f\\.v\\d\\d\\|\\|\\$f\\.www==\\$f\\.v\\d\\d.*")) {
            // Each "||" part is compared as two strings, and the first equal pair makes the whole
            // expression true.
            temp = expression.split("\\|\\|");
            for (String part : temp) {
                String[] temp2 = part.split("==");
                String left, right;
                if (temp2[0].charAt(0) == '$')
                    left = avg.localdata.flags.getLocalFlag(temp2[0]);
                else
                    left = temp2[0];
                if (temp2[1].charAt(0) == '$')
                    right = avg.localdata.flags.getLocalFlag(temp2[1]);
                else
                    right = temp2[1];
                if (left.equals(right))
                    return true;
            }
            return false;
        }
        Node root = new Node();
        root.expression = null;
        root.left = null;
        root.right = null;
        root.expression = expression;
        // The same parse and evaluation steps follow as in getExpression.
        divideExpression(root);
        stackTreePointer = 0;
        stackPolishPointer = 0;
        // Nodes are pushed as root, right subtree, then left subtree. Popping therefore yields the
        // left operand's values first and each operator after its operands.
        traverseTree(root);
        while (stackTreePointer > 0) {
            String exp = popStackTree();
            if ("||".equals(exp)) {
                // The non-short-circuit & keeps both pops, so the stack stays balanced even when
                // the first operand already decides the result.
                pushStackPolish(popStackPolish() == 0 & popStackPolish() == 0 ? 0 : 1);
            } else if ("&&".equals(exp)) {
                pushStackPolish(popStackPolish() != 0 & popStackPolish() != 0 ? 1 : 0);
            } else if ("|".equals(exp)) {
                pushStackPolish(popStackPolish() | popStackPolish());
            } else if ("^".equals(exp)) {
                pushStackPolish(popStackPolish() ^ popStackPolish());
            } else if ("&".equals(exp)) {
                pushStackPolish(popStackPolish() & popStackPolish());
            } else if ("==".equals(exp)) {
                pushStackPolish(popStackPolish() == popStackPolish() ? 1 : 0);
            } else if ("!=".equals(exp)) {
                pushStackPolish(popStackPolish() != popStackPolish() ? 1 : 0);
            } else if ("<".equals(exp)) {
                // Pops come back in reverse order, so the right operand comes first.
                // "2<5" compares left(2) < right(5), giving 1.
                int right = popStackPolish(), left = popStackPolish();
                pushStackPolish(left < right ? 1 : 0);
            } else if (">".equals(exp)) {
                int right = popStackPolish(), left = popStackPolish();
                pushStackPolish(left > right ? 1 : 0);
            } else if ("<=".equals(exp)) {
                int right = popStackPolish(), left = popStackPolish();
                pushStackPolish(left <= right ? 1 : 0);
            } else if (">=".equals(exp)) {
                int right = popStackPolish(), left = popStackPolish();
                pushStackPolish(left >= right ? 1 : 0);
            } else if ("+".equals(exp)) {
                // + and * are commutative, so the order of the two pops doesn't matter.
                pushStackPolish(popStackPolish() + popStackPolish());
            } else if ("-".equals(exp)) {
                // The first pop is the right operand: "8-3" pushes 8, then 3, pops 3 as src and
                // gives 8 - 3 = 5. / and % use the same order.
                int src = popStackPolish(), dest = popStackPolish();
                pushStackPolish(dest - src);
            } else if ("*".equals(exp)) {
                pushStackPolish(popStackPolish() * popStackPolish());
            } else if ("/".equals(exp)) {
                int src = popStackPolish(), dest = popStackPolish();
                // A zero divisor throws ArithmeticException, which this method does not catch.
                pushStackPolish(dest / src);
            } else if ("%".equals(exp)) {
                int src = popStackPolish(), dest = popStackPolish();
                pushStackPolish(dest % src);
            } else if ("neg".equals(exp)) {
                // Unary nodes have only a right child, so each pops one value.
                pushStackPolish(-popStackPolish());
            } else if ("!".equals(exp)) {
                pushStackPolish(popStackPolish() == 0 ? 1 : 0);
            } else if ("~".equals(exp)) {
                pushStackPolish(~popStackPolish());
            } else {
                // Any other node is a leaf operand, read through analysisFlag and getFlag.
                pushStackPolish(expressionToInt(exp));
            }
        }
        return popStackPolish() != 0 ? true : false;
    }

    /**
     * Uses the same parsing and stack evaluation as the numeric path of checkExpression, but
     * returns the final int itself. For example, "1+2*3" pushes 1, 2, 3, multiplies to 6 and adds
     * to 7.
     */
    public int getExpression(String expression) {
        Node root = new Node();
        root.expression = null;
        root.left = null;
        root.right = null;
        root.expression = expression;
        divideExpression(root);
        stackTreePointer = 0;
        stackPolishPointer = 0;
        traverseTree(root);
        while (stackTreePointer > 0) {
            String exp = popStackTree();
            if ("||".equals(exp)) {
                pushStackPolish(popStackPolish() == 0 & popStackPolish() == 0 ? 0 : 1);
            } else if ("&&".equals(exp)) {
                pushStackPolish(popStackPolish() != 0 & popStackPolish() != 0 ? 1 : 0);
            } else if ("|".equals(exp)) {
                pushStackPolish(popStackPolish() | popStackPolish());
            } else if ("^".equals(exp)) {
                pushStackPolish(popStackPolish() ^ popStackPolish());
            } else if ("&".equals(exp)) {
                pushStackPolish(popStackPolish() & popStackPolish());
            } else if ("==".equals(exp)) {
                pushStackPolish(popStackPolish() == popStackPolish() ? 1 : 0);
            } else if ("!=".equals(exp)) {
                pushStackPolish(popStackPolish() != popStackPolish() ? 1 : 0);
            } else if ("<".equals(exp)) {
                int right = popStackPolish(), left = popStackPolish();
                pushStackPolish(left < right ? 1 : 0);
            } else if (">".equals(exp)) {
                int right = popStackPolish(), left = popStackPolish();
                pushStackPolish(left > right ? 1 : 0);
            } else if ("<=".equals(exp)) {
                int right = popStackPolish(), left = popStackPolish();
                pushStackPolish(left <= right ? 1 : 0);
            } else if (">=".equals(exp)) {
                int right = popStackPolish(), left = popStackPolish();
                pushStackPolish(left >= right ? 1 : 0);
            } else if ("+".equals(exp)) {
                pushStackPolish(popStackPolish() + popStackPolish());
            } else if ("-".equals(exp)) {
                int src = popStackPolish(), dest = popStackPolish();
                pushStackPolish(dest - src);
            } else if ("*".equals(exp)) {
                pushStackPolish(popStackPolish() * popStackPolish());
            } else if ("/".equals(exp)) {
                int src = popStackPolish(), dest = popStackPolish();
                pushStackPolish(dest / src);
            } else if ("%".equals(exp)) {
                int src = popStackPolish(), dest = popStackPolish();
                pushStackPolish(dest % src);
            } else if ("neg".equals(exp)) {
                pushStackPolish(-popStackPolish());
            } else if ("!".equals(exp)) {
                pushStackPolish(popStackPolish() == 0 ? 1 : 0);
            } else if ("~".equals(exp)) {
                pushStackPolish(~popStackPolish());
            } else {
                pushStackPolish(expressionToInt(exp));
            }
        }
        return popStackPolish();
    }

    /**
     * Splits the node's text at its lowest-priority operator. The node's own text becomes that
     * operator, and the children hold the operand texts with enclosing brackets removed. Unary
     * operators get only a right child. Text with no operator stays as a leaf.
     */
    private void divideExpression(Node pRoot) {
        if (pRoot == null) return;
        final Operator operator = getLowestPriorityOperatorPos(pRoot.expression);
        if (operator.pos == -1) return;
        Node pLeftExp = null;
        Node pRightExp = new Node();
        if (operator.operator == 0) {
            pLeftExp = new Node();
            pLeftExp.left = null;
            pLeftExp.right = null;
            pLeftExp.expression = pRoot.expression.substring(0, operator.pos);
            pLeftExp.expression = removeExpressionBracket(pLeftExp.expression);
            // One-character operands are left as leaves without scanning.
            if (1 < pLeftExp.expression.length()) {
                divideExpression(pLeftExp);
            }
        }
        pRightExp.left = null;
        pRightExp.right = null;
        pRightExp.expression = pRoot.expression.substring(operator.pos + operator.size, pRoot.expression.length());
        pRightExp.expression = removeExpressionBracket(pRightExp.expression);
        if (1 < pRightExp.expression.length()) {
            divideExpression(pRightExp);
        }
        // A one-character root keeps its text; longer roots are replaced by the operator or a
        // unary marker.
        if (1 < pRoot.expression.length()) {
            if (operator.operator == Operator.NEG) {
                pRoot.expression = Operator.STRNEG;
            } else if (operator.operator == Operator.NOT) {
                pRoot.expression = Operator.STRNOT;
            } else if (operator.operator == Operator.INV) {
                pRoot.expression = Operator.STRINV;
            } else {
                pRoot.expression = pRoot.expression.substring(operator.pos, operator.pos + operator.size);
            }
        }
        pRoot.left = pLeftExp;
        pRoot.right = pRightExp;
    }

    /**
     * Returns the position, length and unary type of the operator that should split the expression
     * last. Depth inside brackets adds 12 per level. With equal priority, the rightmost wins
     * because of the <= test, so "8-3-2" splits at the second '-' and gives (8-3)-2 = 3.
     */
    private Operator getLowestPriorityOperatorPos(String exp) {
        Operator operator = new Operator();
        operator.pos = -1;
        if (exp == null) {
            return operator;
        }
        // Starting at 65535 means non-operator characters, at 65536, are never chosen, so text
        // with no operator leaves pos at -1.
        int iPosCurr = 0, iPriorityCurr, iPriorityTemp = 65535, iBracketDepth = 0;
        while (iPosCurr < exp.length()) {
            int size = 1;
            int ope = 0;
            switch (exp.charAt(iPosCurr)) {
                case '(':
                    iBracketDepth++;
                    iPosCurr++;
                    continue;
                case ')':
                    iBracketDepth--;
                    iPosCurr++;
                    continue;
                // "||" has priority 2 and a single '|' has 4. '&' follows the same pattern with 3
                // and 6.
                case '|':
                    if (exp.charAt(iPosCurr + 1) == '|') {
                        size++;
                        iPriorityCurr = 2;
                    } else {
                        iPriorityCurr = 4;
                    }
                    break;
                case '&':
                    if (exp.charAt(iPosCurr + 1) == '&') {
                        size++;
                        iPriorityCurr = 3;
                    } else {
                        iPriorityCurr = 6;
                    }
                    break;
                case '^':
                    iPriorityCurr = 4;
                    break;
                case '!':
                    // "!=" compares at priority 7, while a lone '!' is unary NOT at 12.
                    if (exp.charAt(iPosCurr + 1) == '=') {
                        size++;
                        iPriorityCurr = 7;
                    } else {
                        iPriorityCurr = 12;
                        ope = Operator.NOT;
                    }
                    break;
                case '=':
                    if (exp.charAt(iPosCurr + 1) == '=') {
                        size++;
                        iPriorityCurr = 7;
                    } else {
                        iPriorityCurr = 1;
                    }
                    break;
                // '<', '>', "<=" and ">=" all have priority 8; size grows to 2 for the "=" forms.
                case '<':
                    {
                        if (exp.charAt(iPosCurr + 1) == '=') {
                            size++;
                        }
                        iPriorityCurr = 8;
                    }
                    break;
                case '>':
                    {
                        if (exp.charAt(iPosCurr + 1) == '=') {
                            size++;
                        }
                        iPriorityCurr = 8;
                    }
                    break;
                case '+':
                    iPriorityCurr = 9;
                    break;
                // A '-' at the start, or one that follows an operator or '(', is unary negation
                // (ope 1, priority 12). Any other '-' is binary subtraction with priority 9, as '+'.
                case '-':
                    {
                        if (iPosCurr == 0) {
                            iPriorityCurr = 12;
                            ope = Operator.NEG;
                        } else {
                            char c = exp.charAt(iPosCurr - 1);
                            if (c == '=' || c == '|' ||
                                    c == '&' || c == '^' || c == '!' ||
                                    c == '<' || c == '>' ||
                                    c == '+' || c == '-' ||
                                    c == '*' || c == '/' || c == '%' ||
                                    c == '(') {
                                iPriorityCurr = 12;
                                ope = Operator.NEG;
                            } else {
                                iPriorityCurr = 9;
                            }
                        }
                    }
                    break;
                case '*':
                    iPriorityCurr = 10;
                    break;
                case '/':
                    iPriorityCurr = 10;
                    break;
                case '%':
                    iPriorityCurr = 10;
                    break;
                case '~':
                    iPriorityCurr = 12;
                    ope = Operator.INV;
                    break;
                default:
                    iPriorityCurr = 65536;
                    break;
            }
            // With one bracket level, '+' scores 21 and outranks a top-level '*' at 10, so
            // "(1+2)*3" splits at '*'.
            iPriorityCurr += iBracketDepth * 12;
            if (iPriorityCurr <= iPriorityTemp) {
                operator.pos = iPosCurr;
                operator.size = size;
                operator.operator = ope;
                iPriorityTemp = iPriorityCurr;
            }
            iPosCurr += size;
        }
        return operator;
    }

    /**
     * Removes outer brackets only when the opening bracket's match is the last character. "((3))"
     * becomes "3", while "(1)+(2)" returns unchanged because the depth reaches 0 at its first ')'.
     */
    private String removeExpressionBracket(String exp) {
        if (exp == null) {
            return exp;
        }
        int iBracketDepth = 0, lenExp = exp.length();
        if (exp.charAt(0) == '(' && exp.charAt(lenExp - 1) == ')') {
            iBracketDepth = 1;
            for (int pos = 1; pos < lenExp - 1; pos++) {
                if (exp.charAt(pos) == '(') {
                    iBracketDepth++;
                }
                if (exp.charAt(pos) == ')') {
                    iBracketDepth--;
                }
                if (iBracketDepth == 0) {
                    return exp;
                }
            }
            exp = removeExpressionBracket(exp.substring(1, exp.length() - 1));
        }
        return exp;
    }

    /**
     * Pushes the node, then its right subtree, then its left subtree. Since stackTree is popped
     * from the top, the left operand is evaluated first.
     */
    private void traverseTree(Node pRoot) {
        if (pRoot == null) return;
        pushStackTree(pRoot.expression);
        if (pRoot.right != null) {
            traverseTree(pRoot.right);
        }
        if (pRoot.left != null) {
            traverseTree(pRoot.left);
        }
    }

    /**
     * A leading '-' is removed and the value negated, so "-f2" with f2 = 4 gives -4.
     */
    private int expressionToInt(String str) {
        boolean minus = false;
        if (str.charAt(0) == '-') {
            str = str.substring(1, str.length());
            minus = true;
        }
        int value = getFlag(analysisFlag(str));
        if (minus) value = -value;
        return value;
    }

    /**
     * Neither push nor pop checks bounds; the caller relies on StackSize and on balanced pops.
     */
    private void pushStackTree(String str) {
        stackTree[stackTreePointer++] = str;
    }

    private String popStackTree() {
        return stackTree[--stackTreePointer];
    }

    private void pushStackPolish(int value) {
        stackPolish[stackPolishPointer++] = value;
    }

    private int popStackPolish() {
        return stackPolish[--stackPolishPointer];
    }

    /**
     * One choice shown by the select UI: the jump target, caption text, whether it can be chosen,
     * and its original position among all options.
     */
    class Select {
        public String label;
        public String caption;
        public boolean enabled;
        /**
         * Stored as a byte, so original positions above 127 wrap to negative values.
         */
        public byte index;
    }

    /**
     * A plain holder for one transition preset, with fields filled in constructor argument order.
     */
    public class TTransParams {
        int startx, endx;
        int starty, endy;
        float startscalex, endscalex;
        float startscaley, endscaley;
        int startopacity, endopacity;
        int time;
        TTransParams(int startx, int endx, int starty, int endy,
                     float startscalex, float endscalex,
                     float startscaley, float endscaley,
                     int startopacity, int endopacity, int time)
        {
            this.startx = startx; this.endx = endx;
            this.starty = starty; this.endy = endy;
            this.startscalex = startscalex; this.endscalex = endscalex;
            this.startscaley = startscaley; this.endscaley = endscaley;
            this.startopacity = startopacity; this.endopacity = endopacity;
            this.time = time;
        }
    }

    /**
     * One queued #delay command, holding its own copy of the tokens, the absolute due time and a
     * short label for the debug overlay.
     */
    private class delayClass {
        private String[] com;
        private long time;
        private String str;

        delayClass(String[] _com, long _time) {
            com = new String[_com.length];
            System.arraycopy(_com, 0, com, 0, _com.length);
            time = _time;
            // The debug label is the first three characters of the layer subcommand plus the id
            // ("layer move a ..." gives "mov:a"), "bgm:name" or "se:name" for sounds, and
            // otherwise the command word.
            if ("layer".equals(com[0])) {
                str = com[1].substring(0, 3) + ":" + com[2];
            } else if ("bgm".equals(com[0]) || "se".equals(com[0])) {
                str = com[0] + ":" + com[1];
            } else
                str = com[0];
        }
    }
}
