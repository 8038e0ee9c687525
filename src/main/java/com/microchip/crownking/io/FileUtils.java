/*
 * Static file system helpers that wrap IOException in the unchecked FileUtilsException. Deletion
 * walks a directory depth first, removing children before the directory itself, and fails if the
 * path is missing. Copying mirrors a tree, creating folders and replacing existing files. Before
 * each entry it checks an OperationToken, so another thread can stop it. createTempFolder returns
 * an empty folder under java.io.tmpdir, deleting any existing one of that name first.
 */
package com.microchip.crownking.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	private FileUtils()
	{
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Throws FileUtilsException if the path is missing or any entry cannot be deleted; entries
	 * deleted before the failure stay deleted.
	 */
	public static void recursiveDelete(File fileToDelete)
	{
		checkExistenceOfFile(fileToDelete);
		deleteChildren(fileToDelete);
		deleteFile(fileToDelete.toPath());
	}

	private static void checkExistenceOfFile(File fileToDelete)
	{
		if (!fileToDelete.exists())
		{
			throw new FileUtilsException("Could not remove path as it does not exist=" + fileToDelete.toString());
		}
	}

	private static void deleteChildren(File fileToDelete)
	{
		// listFiles returns null for a plain file, and also when a directory cannot be read; in
		// both cases only the path itself is then deleted.
		File[] children = fileToDelete.listFiles();
		if (children == null)
		{
			// not a directory, nothing to delete below it
			return;
		}
		for (File file : children)
		{
			if (file.isDirectory())
			{
				// Subdirectories go through recursiveDelete, so each is emptied before
				// Files.delete runs, since it refuses non-empty directories.
				recursiveDelete(file);
			}
			else
			{
				deleteFile(file.toPath());
			}
		}
	}

	public static void deleteFile(Path file)
	{
		try
		{
			Files.delete(file);
		}
		catch (IOException ex)
		{
			throw new FileUtilsException("Unable to delete file: " + file.toString(), ex);
		}
	}

	public static Path createTempFolder(String folderName)
	{
		Path targetLocation = resolveTempFolderLocation(folderName);
		if (!targetLocation.toFile().exists())
		{
			createFolder(targetLocation);
		}
		else
		{
			recursiveDelete(targetLocation.toFile());
			createFolder(targetLocation);
		}

		return targetLocation;
	}

	private static Path resolveTempFolderLocation(String folderName)
	{
		String tempLocationString = System.getProperty("java.io.tmpdir");
		Path tempLocation = Paths.get(tempLocationString);
		return tempLocation.resolve(folderName);
	}

	public static void createFolder(Path targetLocation)
	{
		// Does nothing if the path exists, even when it is a plain file rather than a folder.
		if (!targetLocation.toFile().exists())
		{
			try
			{
				Files.createDirectory(targetLocation);
			}
			catch (IOException ex)
			{
				throw new FileUtilsException("Unable to create folder: " + targetLocation.toString(), ex);
			}
		}
	}

	public static void createFolders(Path targetLocation)
	{
		if (!targetLocation.toFile().exists())
		{
			try
			{
				// Also creates any missing parent folders, unlike createFolder.
				Files.createDirectories(targetLocation);
			}
			catch (IOException ex)
			{
				throw new FileUtilsException("Unable to create folders: " + targetLocation.toString(), ex);
			}
		}
	}

	public static void moveFileToDestination(Path fileSource, Path fileDestination)
	{
		try
		{
			// With no copy options, Files.move fails if the destination already exists.
			Files.move(fileSource, fileDestination);
		}
		catch (IOException ex)
		{
			throw new FileUtilsException("Unable to move file to destination: " + fileDestination.toString(), ex);
		}
	}

	public static void recursiveCopy(File source, File destination)
	{
		// A fresh, unset token is used, so this copy cannot be cancelled.
		recursiveCopy(source, destination, new OperationToken());
	}

	public static void recursiveCopy(File source, File destination, OperationToken cancel)
	{
		if (source.isDirectory())
		{
			copyFolder(source, destination, cancel);
		}
		else
		{
			copyFile(source, destination);
		}
	}

	private static void copyFolder(File sourceFolder, File destinationFolder, OperationToken operationToken)
	{
		// Creates only the last folder level, so the destination's parent must already exist.
		createFolder(Paths.get(destinationFolder.toString()));

		try
		{
			for (String file : sourceFolder.list())
			{
				File srcFile = new File(sourceFolder, file);
				File destFile = new File(destinationFolder, file);
				if (operationToken != null)
				{
					// Checked before each entry, so a cancel takes effect between entries and
					// leaves a partial copy; a null token skips the check.
					operationToken.throwIfSet();
				}
				recursiveCopy(srcFile, destFile, operationToken);
			}
		}
		catch (OperationToken.OperationException ex)
		{
			throw ex;
		}
	}

	public static void copyFile(File source, File destination)
	{
		try
		{
			// Overwrites an existing destination and copies file attributes such as the
			// last-modified time.
			Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
		catch (IOException ex)
		{
			throw new FileUtilsException("Copy operation failed: src=" + source.toString() + " dst=" + destination.toString(), ex);
		}
	}
}
