/*
 * Declares the initialize and deinitialize pair that platform service implementations provide.
 */
package fi.lansabex.commons;

// Interface to platform specific services

public interface PlatformSpecific
{
	public void initialize();
	public void deinitialize();
}
