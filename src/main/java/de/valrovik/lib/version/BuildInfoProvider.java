package de.valrovik.lib.version;

/**
 * Build and licence information of the native library.
 */
public interface BuildInfoProvider {

	BuildVersion buildVersion(String fileName);

	LicenceInfo[] licenceInfos();

}
