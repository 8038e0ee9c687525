package com.microchip.crownking.opt.util;

import java.io.File;

/**
 * Computes the path of a target relative to a base path.
 */
public class PathRelativizer
{
	public static String convert(String basePath, String targetPath, String separator)
	{
		// Either slash counts, and a run of slashes splits as one. The separator argument only
		// shapes the output. A leading slash yields an empty first step, which any two absolute
		// paths share.
		String [] baseSteps = basePath.split("[/\\\\]+");
		String [] targetSteps = targetPath.split("[/\\\\]+");

		// Find the length of the common mount path
		int commonIndex;
		for (commonIndex = 0; commonIndex < targetSteps.length &&
			commonIndex < baseSteps.length; commonIndex++)
		{
			if (!targetSteps[commonIndex].equals(baseSteps[commonIndex]))
			{
				break;
			}
		}

		// There is no common path: the target path is returned as is.
		if (commonIndex == 0)
		{
			return targetPath;
		}

		// The 'down' path is simply the target path below the common mount point.
		StringBuilder downPath = new StringBuilder();
		for (int i = commonIndex; i < targetSteps.length; i++)
		{
			if (i > commonIndex)
			{
				downPath.append(separator);
			}
			downPath.append(targetSteps[i]);
		}

		// Splitting drops a trailing separator of the target path. Let's preserve it here.
		if (targetPath.endsWith(separator))
		{
			downPath.append(separator);
		}

		// Determine whether the base path names a file.
		boolean baseIsFile = true;
		// An existing path is checked on disk. Otherwise only a trailing separator marks a
		// directory.
		File baseResource = new File(basePath);
		if (baseResource.exists())
		{
			baseIsFile = baseResource.isFile();
		}
		else
		{
			if (basePath.endsWith(separator))
			{
				baseIsFile = false;
			}
		}

		// The 'up' path is the base path back up to the common mount point. Each segment
		// appears as a '..'. If the base path is a file, then the last segment is
		// not taken into account.
		StringBuilder upPath = new StringBuilder();
		// Example: base "/a/b/c.txt" as a file and target "/a/d/e" have 2 common steps and 4 base
		// steps. That gives 4-2-1 = 1 up step, so the result is "../d/e".
		if (baseSteps.length != commonIndex)
		{
			int upDirCount =  baseIsFile
				? baseSteps.length - commonIndex - 1
				: baseSteps.length - commonIndex;

			for (int i = 0; i < upDirCount; i++)
			{
				upPath.append(".." + separator);
			}
		}

		return upPath.toString() + downPath.toString();
	}
}
