/*
 * Stand-in for the Android build of BeanShell that RS:Core was written against (not served): only
 * the member that build adds, the folder where bundles' classes.dex files are written.
 */
package bsh;

import java.io.File;

public class BshClassManager
{
	public static File DEX_FILE_DIR;
}
