package nl.solleria.jimbo.util;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class to manage files.
 *
 */
public class FileUtils {
  private static final String TAG = "FileUtils";

  private static final int BUFFER_SIZE = 8192;

  public static final String ASSET_PREFIX = "file:///android_asset/";
  public static final String ASSET_PREFIX2 = "asset://";
  public static final String ASSET_PREFIX3 = "assets://";
  public static final String[] ASSET_PREFIXES = new String[] {ASSET_PREFIX, ASSET_PREFIX2, ASSET_PREFIX3};

  /**
   * Unzip a file into the specified directory.
   *
   * @param file A file to be unzipped.
   * @param targetDirectory A target directory to put the zipped contents.
   * @throws IOException Thrown if an I/O error occurs.
   */
  public static void unzip(File file, File targetDirectory) throws IOException {
    // Existing files are overwritten without a check. A failure partway through leaves the files
    // already written in place.
    Log.d(TAG, "Unzipping '" + file + "' to '" + targetDirectory + "'.");

    ZipInputStream zis = null;
    byte[] buffer = new byte[BUFFER_SIZE];

    try {
      zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));

      // Canonical paths resolve ".." and symlinks, so an entry such as "../x" resolves outside the
      // target and is rejected.
      String canonicalTargetDirectory = targetDirectory.getCanonicalPath();
      ZipEntry ze;
      while ((ze = zis.getNextEntry()) != null) {
        File targetFile = new File(targetDirectory, ze.getName());

        // Reject entries that would end up outside the target directory.
        String canonicalTargetFile = targetFile.getCanonicalPath();
        // The separator is appended so that a sibling such as "/data/out2" does not count as
        // inside "/data/out".
        if (!canonicalTargetFile.equals(canonicalTargetDirectory)
                && !canonicalTargetFile.startsWith(canonicalTargetDirectory + File.separator)) {
          throw new IOException("Zip entry outside target directory: " + ze.getName());
        }

        // Ensure parent directory exists.
        File ensureDir = ze.isDirectory() ? targetFile : targetFile.getParentFile();
        if (!ensureDir.isDirectory() && !ensureDir.mkdirs()) {
          throw new FileNotFoundException("Failed to ensure directory: " + ensureDir.getAbsolutePath());
        }

        if (ze.isDirectory()) {
          continue;
        }

        FileOutputStream fos = new FileOutputStream(targetFile);
        try {
          int count;
          // read returns -1 at the end of the current entry, not at the end of the archive.
          while ((count = zis.read(buffer)) != -1) {
            fos.write(buffer, 0, count);
          }
        } finally {
          try {
            fos.close();
          } catch (Exception e) {
            // Safe to ignore.
          }
        }
      }
    } finally {
      if (zis != null) {
        try {
          zis.close();
        } catch (Exception e) {
          // Safe to ignore.
        }
      }
    }
  }

  /**
   * Recursively delete a file or directory.
   *
   * @param file A file to be deleted.
   */
  public static void deleteRecursively(File file) {
    // Children are deleted first because a non-empty directory cannot be deleted. Failed deletes
    // are not reported.
    if (file.isDirectory()) {
      for (File child : file.listFiles()) {
        deleteRecursively(child);
      }
    }

    Log.v(TAG, "Deleting '" + file + "'.");
    file.delete();
  }

  /**
   * Copies a file from one location to another location.
   * @param in the input
   * @param targetDir the target directory
   * @param fileName the target filename
   * @param overwrite if true, then overwrite an existing file, if false then return the existing file
   * @throws IOException throws exception if file can't be copied
   */
  public static File copyFile(InputStream in, File targetDir, String fileName, boolean overwrite) throws IOException{
    Log.v(TAG, "Copying file '" + fileName + "' from '" + in +
            "' to '" + targetDir + "'.");
    if(!targetDir.exists()){
      if(!targetDir.mkdirs()){
        throw new FileNotFoundException("Failed to ensure " + "directory: '" + targetDir.getAbsolutePath() + "'.");
      }
    }
    File targetFile = new File(targetDir, fileName);
    // The caller's input stream is closed on the skip path as well as after a copy.
    if(targetFile.exists()){
      if(!overwrite) {
        Log.v(TAG, "'" + targetFile + "' exists; skipping");
        in.close();
        return targetFile;
      }else {
        Log.v(TAG, "'" + targetFile + "' exists; overwriting.");
        if(!targetFile.delete()){
          throw new IOException("Failed to delete '" + targetFile + "'.");
        }
      }
    }
    OutputStream out = new FileOutputStream(targetFile);
    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      int len;
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
    }finally {
      try {
        // Closes the caller's stream. Errors while closing are ignored.
        in.close();
        out.flush();
        out.close();
      } catch (Exception ignored) {}
    }
    return targetFile;
  }

  /**
   * Copy a file from one location to another.
   *
   * @param sourceFile The source file to copy.
   * @param targetDir The target directory to copy to.
   * @param overwriteTarget True to overwrite target if it exists, or false otherwise.
   * @throws IOException Thrown if an I/O error occurs.
   */
  public static File copyFile(File sourceFile, File targetDir, boolean overwriteTarget) throws
          IOException {
    // The copy keeps the source name. Example: a/b.txt with target d gives d/b.txt.
    return copyFile(new FileInputStream(sourceFile), targetDir, sourceFile.getName(), overwriteTarget);
  }

  public static boolean isAssetsUrl(String url){
    for(String prefix : ASSET_PREFIXES){
      if(url.startsWith(prefix)){
        return true;
      }
    }
    return false;
  }

  public static InputStream openFromAssets(AssetManager assetManager, String url) throws IOException{
    String localFilePath = url;
    for(String prefix : ASSET_PREFIXES){
      if(localFilePath.startsWith(prefix)){
        localFilePath = localFilePath.replace(prefix, "");
      }
    }
    return assetManager.open(localFilePath);
  }

  public static File copyAsset(String url, AssetManager assetManager, File targetDirectory, boolean overwriteTarget) throws
          IOException {
    Uri uri = Uri.parse(url);
    String fileName = uri.getLastPathSegment();
    return copyFile(openFromAssets(assetManager, url), targetDirectory, fileName, overwriteTarget);
  }

  /**
   * Move a file from one location to another.
   *
   * @param sourceFile The source file to move.
   * @param targetFile The target file/directory to move to.
   * @param overwriteTarget True to overwrite target if it exists, or false otherwise.
   * @throws IOException Thrown if an I/O error occurs.
   */
  public static void moveFile(File sourceFile, File targetFile, boolean overwriteTarget) throws
      IOException {
    Log.v(TAG, "Moving '" + sourceFile + "' to '" + targetFile + "'.");
    // Moving into a directory keeps the source file name.
    if (targetFile.isDirectory()) {
      File newTargetFile = new File(targetFile, sourceFile.getName());
      Log.v(TAG, "'" + targetFile + "' is a directory, adjusting to '" + newTargetFile + "'.");
      targetFile = newTargetFile;
    }

    if (targetFile.exists()) {
      // An existing target without overwrite leaves the source in place and reports no error.
      if (!overwriteTarget) {
        Log.v(TAG, "'" + targetFile + "' exists; skipping.");
        return;
      } else {
        Log.v(TAG, "'" + targetFile + "' exists; overwriting");
        if (!targetFile.delete()) {
          throw new IOException("Failed to delete '" + targetFile + "'.");
        }
      }
    }

    // The mkdirs result is ignored; a missing parent shows up as the rename failure below.
    new File(targetFile.getParent()).mkdirs();
    // renameTo signals failure by returning false, for example when source and target are on
    // different file systems; that case becomes the IOException below.
    if (sourceFile.renameTo(targetFile)) {
      return;
    }

    throw new IOException("Failed to move '" + sourceFile + "' to '" + targetFile + "'.");
  }

  /**
   * Copy a group of files from one location to another.
   *
   * @param sourceDir The source file or directory to copy.
   * @param targetBaseDir The target directory to copy to.
   * @param overwriteTarget True to overwrite target files if they exist, or false otherwise.
   * @throws IOException Thrown if an I/O error occurs.
   */
  public static void copyFiles(File sourceDir, File targetBaseDir, boolean overwriteTarget) throws
      IOException {
    if (sourceDir.isDirectory()) {
      for (File child : sourceDir.listFiles()) {
        // copyFile takes a target directory, so a file is copied into this one under its own name.
        copyFiles(child, child.isDirectory() ? new File(targetBaseDir, child.getName()) : targetBaseDir, overwriteTarget);
      }
    } else {
      copyFile(sourceDir, targetBaseDir, overwriteTarget);
    }
  }

  /**
   * Move a group of files from one location to another.
   *
   * @param sourceDir The source file or directory to move.
   * @param targetBaseDir The target directory to move to.
   * @param overwriteTarget True to overwrite target files if they exist, or false otherwise.
   * @throws IOException Thrown if an I/O error occurs.
   */
  public static void moveFiles(File sourceDir, File targetBaseDir, boolean overwriteTarget) throws
      IOException {
    // Only files are moved. Source directories stay behind, emptied of the files that were moved.
    if (sourceDir.isDirectory()) {
      for (File child : sourceDir.listFiles()) {
        moveFiles(child, new File(targetBaseDir, child.getName()), overwriteTarget);
      }
    } else {
      moveFile(sourceDir, targetBaseDir, overwriteTarget);
    }
  }

}
