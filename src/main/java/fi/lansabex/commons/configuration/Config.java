/*
 * Resolves three fixed property keys to built-in implementations: getPropertyAsString returns the
 * class name and getPropertyAsInstance returns a new object of that same class. Any other key,
 * including null, gives null from both, so the two methods must list the same keys to agree.
 */
package fi.lansabex.commons.configuration;

import fi.lansabex.commons.platforms.NativeProxyNativeFinalizer;
import fi.lansabex.commons.profiles.MidpProfile;
import fi.lansabex.m2g.platforms.LcduiAnimatorComponent;

public final class Config
{
	private Config()
	{
	}


	public static String getPropertyAsString(String key)
	{
		if("hybrid.m2gAnimComp.class".equals(key))
		{
			return "fi.lansabex.m2g.platforms.LcduiAnimatorComponent";
		}
		if("hybrid.nativeProxy.class".equals(key))
		{
			return "fi.lansabex.commons.platforms.NativeProxyNativeFinalizer";
		}
		if("hybrid.profile.class".equals(key))
		{
			return "fi.lansabex.commons.profiles.MidpProfile";
		}
		return null;
	}


	/**
	 * Each call builds a fresh object; nothing is cached.
	 */
	public static Object getPropertyAsInstance(String key)
	{
		if("hybrid.m2gAnimComp.class".equals(key))
		{
			return new LcduiAnimatorComponent();
		}
		if("hybrid.nativeProxy.class".equals(key))
		{
			return new NativeProxyNativeFinalizer();
		}
		if("hybrid.profile.class".equals(key))
		{
			return new MidpProfile();
		}
		return null;
	}
}
