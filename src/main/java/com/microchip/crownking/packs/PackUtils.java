package com.microchip.crownking.packs;

public class PackUtils {

	/**
	 * Make best effort derivation of the path of the packs folder based
	 * on the path of the distribution of the code.
	 *
	 * @param codeSourcePath Path of the distribution of the code.
	 * @param desiredFolderSeparator Folder separator to use in the returned path.
	 * @return The derived path of the packs folder.
	 */
	public static String derivePacksFolderPath(String codeSourcePath, String desiredFolderSeparator) {

		// The input must use '/' separators. Backslashes are never split on; they are only
		// produced at the end.
		final String FOLDER_SEPARATOR = "/";

		// For example, "/opt/microchip/mplabx/mplab_platform/lib" gives
		// "/opt/microchip/mplabx/packs", and an empty path gives "/packs".
		String path = codeSourcePath;
		// Step back through the parent folders until a stop folder or a known
		// sibling of the packs folder is reached.
		while (!path.isEmpty()) {
			String parentFolder = path.substring(path.lastIndexOf(FOLDER_SEPARATOR) + 1);
			// A stop folder stays in the path, so the packs folder is placed inside it. The
			// "microchip" check is case-sensitive.
			if (_isDriveLetter(parentFolder) || "microchip".equals(parentFolder)) {
				// Reached a drive root or the microchip folder.
				break;
			} else if (_isKnownSiblingOfPacksFolder(path)) {
				// Get back to one level upper.
				path = path.substring(0, path.lastIndexOf(FOLDER_SEPARATOR));
				break;
			} else {
				// Move to the parent folder.
				path = path.substring(0, path.lastIndexOf(FOLDER_SEPARATOR));
			}
		}

		// Add the /packs
		path += (FOLDER_SEPARATOR + "packs");

		// If the path separator is a back slash, '\' we replace and remove the
		// / at the beginning of the string.
		if (desiredFolderSeparator.equals("\\")) {
			// This drops the slash before a drive letter, so "/C:/Tools/MPLABX/mplab_ide" becomes
			// "C:\Tools\MPLABX\packs".
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			path = path.replace(FOLDER_SEPARATOR, "\\");
		}

		return path;
	}

	private static boolean _isDriveLetter(String value) {
		// Matches a Windows drive step such as C: or D:
		return value.length() == 2
				&& Character.isLetter(value.charAt(0))
				&& value.charAt(1) == ':';
	}

	/**
	 * Determines whether or not a parent folder is the folder of a known project
	 * for which the packs folder is a sibling.
	 *
	 * @param folderPath Path of the currently tested parent folder.
	 * @return true if the folder is a known sibling of the packs folder.
	 */
	private static boolean _isKnownSiblingOfPacksFolder(String folderPath) {
		// If the parent folder is a mplab ide folder, we know about the packs siblings.
		final String foldername = folderPath.substring(folderPath.lastIndexOf('/') + 1);
		final String parentFolderpath = folderPath.substring(0, folderPath.lastIndexOf('/'));
		final String parentFoldername = parentFolderpath.substring(parentFolderpath.lastIndexOf('/') + 1);

		// Folders directly inside a Resources folder are not treated as siblings
		// of the packs folder.
		if (parentFoldername.equals("Resources")) {
			return false;
		}

		// A ".app" bundle matches. Starting from "X.app/Contents/Resources/mplab_ide", the walk
		// passes through Resources and puts packs next to the bundle.
		return foldername.equals("mplab_ide")
				|| foldername.equals("mplab_ipe")
				|| foldername.equals("mplab_platform")
				|| foldername.endsWith(".app");
	}

}
