/*
 * Walks a folder tree to collect every regular file whose name exactly matches a given name. It
 * then reads each match as key=value lines and prints one semicolon-separated record: jar name,
 * groupId, artifactId, version. searchFiles starts the walk, and searchFilesRecursive fills the
 * caller's list depth-first.
 */
package com.telvirel.license.handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Test {
  /**
   * Returns an empty list when the folder does not exist; matching is case-sensitive and uses the
   * file name only.
   */
  public static List<File> searchFiles(String folderPath, String fileName) {
    List<File> fileList = new ArrayList<>();
    File folder = new File(folderPath);
    if (folder.exists()) {
      searchFilesRecursive(folder, fileName, fileList);
    }
    return fileList;
  }

  private static void searchFilesRecursive(File folder, String fileName, List<File> fileList) {
    // listFiles returns null for unreadable directories, so those are skipped silently.
    File[] files = folder.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          searchFilesRecursive(file, fileName, fileList);
        } else {
          if (file.getName().equals(fileName)) {
            fileList.add(file);
          }
        }
      }
    }
  }

  public static void main(String[] args) {
    // 使用例
    String folderPath = "E:\\lib2\\";
    String fileName = "pom.properties";
    List<File> fileList = searchFiles(folderPath, fileName);
    if (fileList.isEmpty()) {
      System.out.println("未找到文件.");
    } else {
      System.out.println("找到" + fileList.size() + "个文件,分别如下所示");
      for (File file : fileList) {
        // Removing the root prefix leaves a path relative to it; this only works if the literal
        // matches folderPath exactly, trailing backslash included.
        String jarName = file.getAbsolutePath().replace("E:\\lib2\\", "");
        // The first path segment below the root names the jar, so
        // E:\lib2\foo-1.0\META-INF\maven\g\a\pom.properties gives "foo-1.0.jar"; a file directly in
        // the root names no jar and gets an empty name.
        jarName =  jarName.indexOf("\\") < 0 ? "" : jarName.substring(0, jarName.indexOf("\\")) + ".jar";
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader br = new BufferedReader(isr);) {
          String line;
          // A missing key prints as an empty field; a repeated key keeps its last value.
          String artifactId = "", groupId = "", version = "";
          while ((line = br.readLine()) != null) {
            if (line.startsWith("artifactId=")) {
              artifactId = line.replace("artifactId=", "");
            } else if (line.startsWith("groupId=")) {
              groupId = line.replace("groupId=", "");
            } else if (line.startsWith("version=")) {
              version = line.replace("version=", "");
            }
          }

          System.out.println(jarName + ";" + groupId + ";" + artifactId + ";" + version);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
