/*
 * Maps names to fixed integer identifiers and does nothing else: there are no methods, only public
 * static final int fields. Names cluster by prefix, such as title, label, info, key, summary,
 * update and progress, but members of one prefix are often declared far apart. Within groups such
 * as dirShort or progress, the numbers follow the names in character-code order rather than
 * declaration order. To find related ids, search by prefix, not by position or neighbouring value.
 */
package app.resources;

/**
 * Each field has a constant initializer, so Java copies its value into every class that reads it
 * at compile time. If a number here changes, those classes keep the old number until they are
 * recompiled too.
 */
public final class StringIds {
	public static final int app_name= 0x7f0b0007;
	public static final int product_name= 0x7f0b007a;
	public static final int action_= 0x7f0b0005;
	public static final int action_settings= 0x7f0b0006;
	public static final int actionInfo= 0x7f0b0000;
	public static final int actionInstall= 0x7f0b0001;
	public static final int actionRestartNow= 0x7f0b0002;
	public static final int actionSetHomePos= 0x7f0b0003;
	public static final int actionShowInMap= 0x7f0b0004;
	public static final int searchHint= 0x7f0b0087;
	public static final int searchRadius= 0x7f0b0088;
	/**
	 * Two spellings share this prefix. The titleX ids run up to titleUpdateNotification at
	 * 0x7f0b00cc, and the title_ ids follow straight after it, from title_Settings at 0x7f0b00cd
	 * to title_findTrackCourse at 0x7f0b00d1, so search both forms.
	 */
	public static final int titleContent= 0x7f0b00aa;
	public static final int titleHelp= 0x7f0b00af;
	public static final int titleInformation= 0x7f0b00b0;
	public static final int titleJumpHome= 0x7f0b00b2;
	public static final int titleLoadTrack= 0x7f0b00b4;
	public static final int titleNearBy= 0x7f0b00b8;
	public static final int titleRecordings= 0x7f0b00bf;
	public static final int titleRemoveTrack= 0x7f0b00c0;
	public static final int titleSearchResult= 0x7f0b00c2;
	public static final int titleSetupFailed= 0x7f0b00c3;
	public static final int titleShowPOIs= 0x7f0b00c4;
	public static final int titleShowProfile= 0x7f0b00c5;
	public static final int titleShowProfileRange= 0x7f0b00c6;
	public static final int titleShowTrack= 0x7f0b00c7;
	public static final int titleSpecialContent= 0x7f0b00c8;
	public static final int titleTrackInfo= 0x7f0b00c9;
	public static final int titleTracks= 0x7f0b00ca;
	public static final int titleUpdateInfo= 0x7f0b00cb;
	public static final int title_Settings= 0x7f0b00cd;
	public static final int title_findCategory= 0x7f0b00ce;
	public static final int title_findName= 0x7f0b00cf;
	public static final int title_findPlaces= 0x7f0b00d0;
	public static final int title_findTrackCourse= 0x7f0b00d1;
	/**
	 * The label ids run from labelAltGain at 0x7f0b0057 to labelVersion at 0x7f0b0061 but are
	 * declared in two places. trackLength (0x7f0b00d2) is a separate id from labelLength
	 * (0x7f0b005d).
	 */
	public static final int labelDownloadSize= 0x7f0b005b;
	public static final int labelLocation= 0x7f0b005e;
	public static final int labelPath= 0x7f0b005f;
	public static final int labelVersion= 0x7f0b0061;
	public static final int labelAltGain= 0x7f0b0057;
	public static final int trackLength= 0x7f0b00d2;
	public static final int infoDistanceFromPos= 0x7f0b002b;
	/**
	 * The eight progress ids take the consecutive values 0x7f0b007b to 0x7f0b0082 in name order:
	 * Backward, BackwardMulti, Forward, ForwardMulti, OffRoute, OffTrack, Route, Track. That is
	 * not the order declared here.
	 */
	public static final int progressRoute= 0x7f0b0081;
	public static final int progressTrack= 0x7f0b0082;
	public static final int progressOffRoute= 0x7f0b007f;
	public static final int progressOffTrack= 0x7f0b0080;
	public static final int progressForward= 0x7f0b007d;
	public static final int progressForwardMulti= 0x7f0b007e;
	public static final int progressBackward= 0x7f0b007b;
	public static final int progressBackwardMulti= 0x7f0b007c;
	public static final int noFurtherInfo= 0x7f0b0065;
	public static final int titleUpdateNotification= 0x7f0b00cc;
	public static final int titleGPSNotification= 0x7f0b00ad;
	/**
	 * The eight dirShort ids use 0x7f0b0011 to 0x7f0b0018 in name order (East, North, NorthEast,
	 * NorthWest, South, SouthEast, SouthWest, West). So dirShortNorth plus one gives
	 * dirShortNorthEast, but dirShortEast plus one gives dirShortNorth, and a compass sweep has to
	 * name each constant.
	 */
	public static final int dirShortNorth= 0x7f0b0012;
	public static final int dirShortEast= 0x7f0b0011;
	public static final int dirShortSouth= 0x7f0b0015;
	public static final int dirShortWest= 0x7f0b0018;
	public static final int dirShortNorthEast= 0x7f0b0013;
	public static final int dirShortNorthWest= 0x7f0b0014;
	public static final int dirShortSouthEast= 0x7f0b0016;
	public static final int dirShortSouthWest= 0x7f0b0017;
	public static final int folderUp= 0x7f0b002a;
	public static final int empty= 0x7f0b0019;
	public static final int copyright= 0x7f0b000e;
	public static final int osmLicence= 0x7f0b006e;
	public static final int osmCopyright= 0x7f0b006d;
	public static final int contactValroVik= 0x7f0b000c;
	public static final int coordName= 0x7f0b000d;
	public static final int noDatasetToSearch= 0x7f0b0064;
	public static final int selectCategory= 0x7f0b008e;
	/**
	 * The five searchResult ids run from Place at 0x7f0b0089 to Waypoint at 0x7f0b008d, right
	 * after searchHint and searchRadius. valueAllPOIs, though declared among them, sits at
	 * 0x7f0b00e3.
	 */
	public static final int searchResultWaypoint= 0x7f0b008d;
	public static final int searchResultStreet= 0x7f0b008b;
	public static final int valueAllPOIs= 0x7f0b00e3;
	public static final int searchResultTrack= 0x7f0b008c;
	public static final int searchResultPlace= 0x7f0b0089;
	public static final int searchResultPosition= 0x7f0b008a;
	/**
	 * The failure ids form one run of seven values, from failureCancelled at 0x7f0b001a to
	 * failureOther at 0x7f0b0020. failureIOException and failureNetwork fill the middle of that
	 * run but are declared much further down.
	 */
	public static final int failureOther= 0x7f0b0020;
	public static final int failureNoAccess= 0x7f0b001f;
	public static final int failureHierarchy= 0x7f0b001c;
	public static final int failureFileNotFound= 0x7f0b001b;
	public static final int failureCancelled= 0x7f0b001a;
	public static final int titleDataset= 0x7f0b00ac;
	public static final int titleNetwork= 0x7f0b00b9;
	/**
	 * In each summary on/off pair the Off id is one below the On id, for example
	 * summaryAllDetailsOff 0x7f0b008f and summaryAllDetailsOn 0x7f0b0090. summaryShowPOIs has a
	 * third id, Indet at 0x7f0b009e, ahead of its Off and On.
	 */
	public static final int summaryAllDetailsOff= 0x7f0b008f;
	public static final int summaryAutoZoomOff= 0x7f0b0091;
	public static final int summaryAllDetailsOn= 0x7f0b0090;
	public static final int summaryAutoZoomOn= 0x7f0b0092;
	public static final int summaryHeadUpOff= 0x7f0b0093;
	public static final int summaryPowerSaveOn= 0x7f0b009b;
	public static final int titleHeadUp= 0x7f0b00ae;
	public static final int titleAllDetails= 0x7f0b00a5;
	public static final int titleAutoZoom= 0x7f0b00a7;
	public static final int titlePowerSave= 0x7f0b00bb;
	public static final int titleRoaming= 0x7f0b00c1;
	public static final int summaryShowProfileRangeOn= 0x7f0b00a4;
	public static final int summaryShowProfileOn= 0x7f0b00a2;
	public static final int summaryShowProfileRangeOff= 0x7f0b00a3;
	public static final int summaryShowProfileOff= 0x7f0b00a1;
	public static final int summaryHeadUpOn= 0x7f0b0094;
	public static final int summaryRoamingOn= 0x7f0b009d;
	public static final int summaryRoamingOff= 0x7f0b009c;
	public static final int summaryPowerSaveOff= 0x7f0b009a;
	public static final int titleCheckInBackground= 0x7f0b00a8;
	public static final int titleCheckNow= 0x7f0b00a9;
	/**
	 * The update ids fill 0x7f0b00d5 to 0x7f0b00e2 without a gap, fourteen values from
	 * updateAvailNo to updateVerifying. updateTypeApp, updateTypeMap and updateTypeOther are
	 * declared apart from this block.
	 */
	public static final int updateAvailUnknown= 0x7f0b00d6;
	public static final int updateInstalling= 0x7f0b00dd;
	public static final int updateDownloading= 0x7f0b00da;
	public static final int updateAvailYes= 0x7f0b00d7;
	public static final int updateVerifying= 0x7f0b00e2;
	public static final int updateAvailNo= 0x7f0b00d5;
	public static final int updateCancelInstall= 0x7f0b00d9;
	public static final int updateCancelDownload= 0x7f0b00d8;
	public static final int updateFailDownload= 0x7f0b00db;
	public static final int updateFailInstall= 0x7f0b00dc;
	public static final int updateVerified= 0x7f0b00e1;
	/**
	 * The seven notify ids run from notifyDownloadApp at 0x7f0b0066 to notifyUpdateMap at
	 * 0x7f0b006c, with notifyUpdateMany between notifyUpdateApp and notifyUpdateMap.
	 */
	public static final int notifyDownloadApp= 0x7f0b0066;
	public static final int notifyUpdateApp= 0x7f0b006a;
	public static final int notifyNetworkError= 0x7f0b0068;
	public static final int notifyUpdateMap= 0x7f0b006c;
	public static final int notifyNoNetwork= 0x7f0b0069;
	public static final int notifyDownloadMap= 0x7f0b0067;
	public static final int notifyUpdateMany= 0x7f0b006b;
	public static final int updateTypeMap= 0x7f0b00df;
	/**
	 * The prefNetworkType ids (0x7f0b0074, 0x7f0b0075) are different numbers from the valueNetwork
	 * ids (0x7f0b00e7 to 0x7f0b00e9). A pref id never equals a value id, even where the names end
	 * alike.
	 */
	public static final int prefNetworkTypeAny= 0x7f0b0074;
	public static final int defNetworkType= 0x7f0b000f;
	public static final int keyInformedBackgroundLocation= 0x7f0b0044;
	public static final int rationaleGPS= 0x7f0b0085;
	public static final int rationaleExtStoreRead= 0x7f0b0083;
	public static final int prefNetworkTypeWLAN= 0x7f0b0075;
	public static final int valueNetworkMobile= 0x7f0b00e8;
	public static final int valueNetworkWLAN= 0x7f0b00e9;
	public static final int keyNetworkRoaming= 0x7f0b0045;
	public static final int keyNetworkType= 0x7f0b0046;
	/**
	 * The info ids form one run of eighteen values, from infoDistanceFromPos at 0x7f0b002b to
	 * infoVerificationFailed at 0x7f0b003c, declared in three separate places.
	 */
	public static final int infoDownloadFailedNoSpace= 0x7f0b002f;
	public static final int infoInstallAppUpdate= 0x7f0b0034;
	public static final int infoVerificationFailed= 0x7f0b003c;
	public static final int infoRestartForMapUpdate= 0x7f0b003a;
	public static final int infoDownloadCancelled= 0x7f0b002c;
	public static final int infoDownloadFailed= 0x7f0b002d;
	public static final int infoInstallMapUpdate= 0x7f0b0035;
	public static final int infoEnableUnknownSources= 0x7f0b0031;
	public static final int infoInstallationFailedNoSpace= 0x7f0b0038;
	public static final int infoInstallationFailed= 0x7f0b0037;
	public static final int infoInstallationFailedNoUpdate= 0x7f0b0039;
	public static final int infoInstallationCancelled= 0x7f0b0036;
	/**
	 * The key ids span twenty-four consecutive values from keyAllDetails at 0x7f0b003f to
	 * keyUpdateTimes at 0x7f0b0056, scattered through the file.
	 */
	public static final int keyAutoZoom= 0x7f0b0040;
	public static final int keyHeadUp= 0x7f0b0043;
	public static final int keyShowProfile= 0x7f0b0053;
	public static final int keyShowProfileRange= 0x7f0b0054;
	public static final int keyPoiCat= 0x7f0b0049;
	public static final int summaryShowPOIsIndet= 0x7f0b009e;
	public static final int keyPoiType= 0x7f0b004b;
	public static final int keyDatasetUpdating= 0x7f0b0042;
	public static final int keyPoiAll= 0x7f0b0048;
	public static final int keyPoiPrepared= 0x7f0b004a;
	public static final int keyAllDetails= 0x7f0b003f;
	public static final int summaryShowPOIsOff= 0x7f0b009f;
	/**
	 * The five keySearchLast ids are consecutive, from Cat at 0x7f0b004d through City, Course and
	 * Name to Radius at 0x7f0b0051.
	 */
	public static final int keySearchLastRadius= 0x7f0b0051;
	public static final int keySearchLastName= 0x7f0b0050;
	public static final int keySearchLastCat= 0x7f0b004d;
	public static final int keySearchLastCourse= 0x7f0b004f;
	public static final int keySearchLastCity= 0x7f0b004e;
	public static final int uninstallFont= 0x7f0b00d4;
	public static final int askRemoveTrack= 0x7f0b0008;
	public static final int askReplaceTrack= 0x7f0b0009;
	public static final int chooseDataset= 0x7f0b000a;
	public static final int defUpdCheck= 0x7f0b0010;
	public static final int failureIOException= 0x7f0b001d;
	public static final int failureNetwork= 0x7f0b001e;
	public static final int file_provider= 0x7f0b0021;
	/**
	 * These find ids (0x7f0b0022 to 0x7f0b0028, with the findResult ids between them) are separate
	 * from the title_find ids with the same suffixes.
	 */
	public static final int findCategory= 0x7f0b0022;
	public static final int findName= 0x7f0b0023;
	public static final int findPlaces= 0x7f0b0024;
	public static final int findResultMany= 0x7f0b0025;
	public static final int findResultNone= 0x7f0b0026;
	public static final int findResultOne= 0x7f0b0027;
	public static final int findTrackCourse= 0x7f0b0028;
	public static final int find_= 0x7f0b0029;
	public static final int infoDownloadFailedNetwork= 0x7f0b002e;
	public static final int infoDownloadFailedNoUpdate= 0x7f0b0030;
	public static final int infoGPSNotification= 0x7f0b0032;
	public static final int infoGPSServiceActive= 0x7f0b0033;
	public static final int infoUpdateNotification= 0x7f0b003b;
	public static final int installDatasetInternal= 0x7f0b003d;
	public static final int installFont= 0x7f0b003e;
	public static final int keyDataset= 0x7f0b0041;
	public static final int keyNotificationVolume= 0x7f0b0047;
	public static final int keyPowerSave= 0x7f0b004c;
	public static final int keyShowPOIs= 0x7f0b0052;
	public static final int keyUpdateNow= 0x7f0b0055;
	public static final int keyUpdateTimes= 0x7f0b0056;
	public static final int labelBranch= 0x7f0b0058;
	public static final int labelBuilt= 0x7f0b0059;
	public static final int labelDate= 0x7f0b005a;
	public static final int labelLastChecked= 0x7f0b005c;
	public static final int labelLength= 0x7f0b005d;
	public static final int labelSize= 0x7f0b0060;
	public static final int linkPrivacyPolicy= 0x7f0b0062;
	public static final int load= 0x7f0b0063;
	/**
	 * The prefHeader ids 0x7f0b006f to 0x7f0b0073 are followed directly by the prefNetworkType
	 * pair and then by prefUpdateTimes at 0x7f0b0076 to 0x7f0b0079.
	 */
	public static final int prefHeaderGeneral= 0x7f0b006f;
	public static final int prefHeaderMap= 0x7f0b0070;
	public static final int prefHeaderNetwork= 0x7f0b0071;
	public static final int prefHeaderTracks= 0x7f0b0072;
	public static final int prefHeaderUpdate= 0x7f0b0073;
	/**
	 * The prefUpdateTimes values come in the order Daily, Monthly, Never, Weekly, so their numbers
	 * do not form a frequency scale.
	 */
	public static final int prefUpdateTimesDaily= 0x7f0b0076;
	public static final int prefUpdateTimesMonthly= 0x7f0b0077;
	public static final int prefUpdateTimesNever= 0x7f0b0078;
	public static final int prefUpdateTimesWeekly= 0x7f0b0079;
	/**
	 * The four rationale ids are consecutive: ExtStoreRead 0x7f0b0083, ExtStoreWrite 0x7f0b0084,
	 * GPS 0x7f0b0085 and GPSBackground 0x7f0b0086.
	 */
	public static final int rationaleExtStoreWrite= 0x7f0b0084;
	public static final int rationaleGPSBackground= 0x7f0b0086;
	/**
	 * The volume summaries are numbered Full, High, Low, Medium, Off from 0x7f0b0095 to
	 * 0x7f0b0099, so a larger id does not mean a louder or quieter level.
	 */
	public static final int summaryNotificationVolumeFull= 0x7f0b0095;
	public static final int summaryNotificationVolumeHigh= 0x7f0b0096;
	public static final int summaryNotificationVolumeLow= 0x7f0b0097;
	public static final int summaryNotificationVolumeMedium= 0x7f0b0098;
	public static final int summaryNotificationVolumeOff= 0x7f0b0099;
	public static final int summaryShowPOIsOn= 0x7f0b00a0;
	public static final int titleAppUpdate= 0x7f0b00a6;
	public static final int titleDataProcessing= 0x7f0b00ab;
	public static final int titleInstallUpdate= 0x7f0b00b1;
	public static final int titleLicences= 0x7f0b00b3;
	public static final int titleLocation= 0x7f0b00b5;
	public static final int titleMapData= 0x7f0b00b6;
	public static final int titleMapUpdate= 0x7f0b00b7;
	public static final int titleNotificationVolume= 0x7f0b00ba;
	public static final int titlePrivacyPolicy= 0x7f0b00bc;
	public static final int titleProgram= 0x7f0b00bd;
	public static final int titleRationale= 0x7f0b00be;
	public static final int uninstallDatasetInternal= 0x7f0b00d3;
	public static final int updateTypeApp= 0x7f0b00de;
	public static final int updateTypeOther= 0x7f0b00e0;
	public static final int valueDatasetPath_none= 0x7f0b00e4;
	public static final int valueDatasetVersion_Unknown= 0x7f0b00e5;
	public static final int valueDatasets_none= 0x7f0b00e6;
	public static final int valueNetwork= 0x7f0b00e7;
	/**
	 * valueUnknown (0x7f0b00ea), valueDatasetVersion_Unknown (0x7f0b00e5) and updateAvailUnknown
	 * (0x7f0b00d6) are three different ids.
	 */
	public static final int valueUnknown= 0x7f0b00ea;
	/**
	 * Like prefUpdateTimes, the valueUpdCheck ids are numbered Daily, Monthly, Never, Weekly
	 * (0x7f0b00eb to 0x7f0b00ee).
	 */
	public static final int valueUpdCheckDaily= 0x7f0b00eb;
	public static final int valueUpdCheckMonthly= 0x7f0b00ec;
	public static final int valueUpdCheckNever= 0x7f0b00ed;
	public static final int valueUpdCheckWeekly= 0x7f0b00ee;
}
