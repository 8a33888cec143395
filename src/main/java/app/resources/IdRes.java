/*
 * Holds 98 int constants that identify widgets and elements, valued consecutively from 2131165184
 * to 2131165281 with no gaps. Each is one above the one before, and values follow the ASCII order
 * of the names, so uppercase letters sort before underscores and lowercase letters. A new constant
 * placed by that rule shifts every later value, and because static final ints are inlined, callers
 * compiled against the old values would point at the wrong element until recompiled.
 */
package app.resources;

/**
 * Widget and element resources
 *
 */
public final class IdRes {

    /**
     * The three camel-case action constants come before action_settings because uppercase letters
     * precede '_' in ASCII.
     */
    public static final int actionCheck = 2131165184;
    public static final int actionSetHomePos = 2131165185;
    public static final int actionShowInMap = 2131165186;
    /**
     * Same name as DrawableRes.action_settings but a different value, 2131165187 against
     * 2131099653, so the class prefix decides which one a caller gets; with both imported
     * statically the bare name is ambiguous.
     */
    public static final int action_settings = 2131165187;
    public static final int altGain = 2131165188;
    public static final int back = 2131165189;
    public static final int busy = 2131165190;
    public static final int check = 2131165191;
    public static final int compass = 2131165192;
    public static final int content = 2131165193;
    /**
     * The two cycle ids differ only in OffOn versus OnOff; 'f' sorts before 'n', so the OffOn one
     * is one lower.
     */
    public static final int cycleIndeterminateOffOn = 2131165194;
    public static final int cycleIndeterminateOnOff = 2131165195;
    public static final int find = 2131165196;
    public static final int header = 2131165197;
    public static final int help = 2131165198;
    public static final int helpContent = 2131165199;
    public static final int icon = 2131165200;
    public static final int indeterminate = 2131165201;
    public static final int indicator = 2131165202;
    public static final int info = 2131165203;
    public static final int jumpHome = 2131165204;
    public static final int labelInfo = 2131165205;
    public static final int labelLastChecked = 2131165206;
    public static final int labelSize = 2131165207;
    public static final int length = 2131165208;
    public static final int list = 2131165209;
    public static final int load = 2131165210;
    public static final int map = 2131165211;
    public static final int more = 2131165212;
    public static final int name = 2131165213;
    public static final int off = 2131165214;
    public static final int on = 2131165215;
    public static final int pathName = 2131165216;
    public static final int pathNameCentered = 2131165217;
    public static final int poiInfo = 2131165218;
    public static final int poiInfoFragment = 2131165219;
    public static final int poiList = 2131165220;
    public static final int profile = 2131165221;
    /**
     * progBar, progKind and progProgress precede the progress group since 'B', 'K' and 'P' are
     * uppercase and sort before 'r'.
     */
    public static final int progBar = 2131165222;
    public static final int progKind = 2131165223;
    public static final int progProgress = 2131165224;
    public static final int progress = 2131165225;
    public static final int progressDir = 2131165226;
    public static final int progressKind = 2131165227;
    public static final int progressLen = 2131165228;
    public static final int radiusBox = 2131165229;
    public static final int radiusLabel = 2131165230;
    public static final int radiusList = 2131165231;
    public static final int recordings = 2131165232;
    public static final int resultDir = 2131165233;
    public static final int resultDist = 2131165234;
    public static final int resultIcon = 2131165235;
    public static final int resultInfo = 2131165236;
    public static final int resultList = 2131165237;
    public static final int resultListFragment = 2131165238;
    public static final int resultName = 2131165239;
    public static final int rowBranch = 2131165240;
    public static final int rowBuilt = 2131165241;
    public static final int rowDataVersion = 2131165242;
    public static final int scale = 2131165243;
    /**
     * scale2 sits directly after scale, one higher at 2131165244.
     */
    public static final int scale2 = 2131165244;
    public static final int search = 2131165245;
    public static final int searchBox = 2131165246;
    public static final int searchList = 2131165247;
    public static final int searchString = 2131165248;
    public static final int seekbar = 2131165249;
    public static final int text = 2131165250;
    /**
     * toggleOffOn and toggleOnOff follow the same rule as the cycle pair, one apart.
     */
    public static final int toggleOffOn = 2131165251;
    public static final int toggleOnOff = 2131165252;
    public static final int trackBrowseFragment = 2131165253;
    public static final int trackInfo = 2131165254;
    public static final int trackInfoFragment = 2131165255;
    public static final int trackLoad = 2131165256;
    public static final int trackSel = 2131165257;
    public static final int trackShow = 2131165258;
    public static final int trackUnload = 2131165259;
    public static final int tracks = 2131165260;
    public static final int updateAvail = 2131165261;
    public static final int updateLastChecked = 2131165262;
    public static final int updateSize = 2131165263;
    public static final int updateType = 2131165264;
    public static final int url = 2131165265;
    /**
     * Twelve value constants run from 2131165266 to 2131165277; valueDatasetVersion precedes
     * valueDate because 'a' in Data sorts before 'e'.
     */
    public static final int valueBranch = 2131165266;
    public static final int valueBuilt = 2131165267;
    public static final int valueComponent = 2131165268;
    public static final int valueCopyright = 2131165269;
    public static final int valueDatasetBuilt = 2131165270;
    public static final int valueDatasetPath = 2131165271;
    public static final int valueDatasetVersion = 2131165272;
    public static final int valueDate = 2131165273;
    public static final int valueLocation = 2131165274;
    public static final int valueName = 2131165275;
    public static final int valueSize = 2131165276;
    public static final int valueVersion = 2131165277;
    /**
     * withProfile precedes withoutProfile since uppercase 'P' sorts before 'o'.
     */
    public static final int withProfile = 2131165278;
    public static final int withoutProfile = 2131165279;
    /**
     * zoomIn and zoomOut close the range; zoomOut at 2131165281 is the highest value here.
     */
    public static final int zoomIn = 2131165280;
    public static final int zoomOut = 2131165281;
}
