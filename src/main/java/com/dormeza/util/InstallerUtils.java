/*
 * Static helpers for a Windows installer: unpacking a zip archive with progress reports, running
 * PowerShell scripts or programs with administrator rights, creating desktop shortcuts, locating a
 * browser executable, and deleting or searching directory trees. The elevation helpers first ask
 * isElevated. If the process already has rights, they launch the work directly and wait for it.
 * Otherwise they start a PowerShell that relaunches the work through Start-Process -Verb RunAs,
 * waits, and returns the child's exit code as its own. Strings placed inside single-quoted
 * PowerShell literals pass through escapeForPowerShell, and two methods only build script text
 * that runElevatedScript can run.
 */
package com.dormeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Optional;
import java.util.Scanner;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InstallerUtils {

    /**
     * Receives a status message and a completion percentage from 0 to 100; extractZip calls it on
     * the calling thread.
     */
    public interface ProgressCallback {
        void onProgress(String message, double percent);
    }

    /**
     * Reads the archive twice: the first pass only counts entries, so the second, extracting pass
     * can report a percentage. A null callback skips all reporting. Entries are written in archive
     * order and existing files are overwritten; an IOException part way through leaves the entries
     * already extracted in place.
     */
    public static void extractZip(Path zipPath, Path destDir, ProgressCallback callback) throws IOException {
        if (callback != null) {
            callback.onProgress("Extracting " + zipPath.getFileName() + "...", 0.0);
        }

        long totalFiles = 0;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath.toFile()))) {
            while (zis.getNextEntry() != null) {
                totalFiles++;
                zis.closeEntry();
            }
        }

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath.toFile()))) {
            ZipEntry entry;
            long extractedFiles = 0;
            while ((entry = zis.getNextEntry()) != null) {
                // Resolving and then normalizing collapses any .. segments, so the startsWith
                // check compares the entry's real target against destDir.
                Path newPath = destDir.resolve(entry.getName()).normalize();
                // Reject entries that would escape the destination directory
                if (!newPath.startsWith(destDir.normalize())) {
                    throw new IOException("Blocked zip entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    // Parent directories are created even when the archive has no directory entry
                    // of its own for them.
                    Path parent = newPath.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }

                    // Reading from zis here yields only the current entry's bytes, ending at that
                    // entry's end.
                    Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
                extractedFiles++;

                // The totalFiles check keeps the division defined; for example, with 4 entries the
                // reports go 25, 50, 75 and 100 percent, followed by the final 100 report below.
                if (callback != null && totalFiles > 0) {
                    double percent = (extractedFiles * 100.0) / totalFiles;
                    callback.onProgress("Extracting " + entry.getName() + "...", percent);
                }
            }
        }

        if (callback != null) {
            callback.onProgress("Extraction complete.", 100.0);
        }
    }

    /**
     * Writes the script to a temporary .ps1 file, prefixed with a line that makes errors
     * terminating and changes to workingDir, and runs it with PowerShell, returning its exit code.
     * With rights already held it runs the file directly; otherwise it relaunches through UAC. The
     * temporary file is deleted after the wait.
     */
    public static int runElevatedScript(String script, String workingDir) throws IOException, InterruptedException {
        if (isElevated()) {
            Path tempScript = Files.createTempFile("pnb_script_", ".ps1");
            // workingDir sits inside a single-quoted literal, so its quotes are doubled;
            // -LiteralPath keeps characters such as [ or * from being read as wildcards.
            String fullScript = "$ErrorActionPreference = 'Stop'; Set-Location -LiteralPath '"
                + escapeForPowerShell(workingDir)
                + "';\n" + script;
            Files.write(tempScript, fullScript.getBytes());

            String[] psCommand = {
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-WindowStyle", "Hidden",
                "-ExecutionPolicy", "Bypass",
                "-File", tempScript.toAbsolutePath().toString()
            };

            // Nothing reads the script's output, so it is discarded rather than left to fill a
            // pipe and stall the script.
            Process process = new ProcessBuilder(psCommand).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            int exitCode = process.waitFor();
            // Deleting only after waitFor keeps the file on disk for the whole run.
            Files.deleteIfExists(tempScript);
            return exitCode;
        }

        Path tempScript = Files.createTempFile("pnb_script_", ".ps1");
        String fullScript = "$ErrorActionPreference = 'Stop'; Set-Location -LiteralPath '"
            + escapeForPowerShell(workingDir)
            + "';\n" + script;
        Files.write(tempScript, fullScript.getBytes());

        // Relaunch PowerShell through UAC and propagate the child's exit code
        String[] psCommand = {
            "powershell.exe",
            "-NoProfile",
            "-ExecutionPolicy", "Bypass",
            "-Command",
            "$p = Start-Process powershell.exe -WindowStyle Hidden -ArgumentList @('-NoProfile','-NonInteractive','-ExecutionPolicy','Bypass','-File','" + escapeForPowerShell(tempScript.toAbsolutePath().toString()) + "') -Verb RunAs -PassThru -Wait; if ($null -eq $p) { exit 1 }; exit $p.ExitCode"
        };

        // The outer PowerShell exits with the elevated child's code, or with 1 when Start-Process
        // returns no process object, so exitCode reflects the script itself.
        Process process = new ProcessBuilder(psCommand).start();
        int exitCode = process.waitFor();
        // A failure to remove the temp file is swallowed so it cannot replace the script's exit
        // code.
        try {
            Files.deleteIfExists(tempScript);
        } catch (IOException ignored) {
        }
        return exitCode;
    }

    /**
     * Runs a program and returns its exit code. In the direct path a non-blank args is passed as
     * one single argv element and a blank one is dropped. In the UAC path, args always goes to
     * Start-Process -ArgumentList as a quoted string.
     */
    public static int runElevated(String command, String args, String workingDir) throws IOException, InterruptedException {
        if (isElevated()) {
            ProcessBuilder pb;
            if (args != null && !args.trim().isEmpty()) {
                pb = new ProcessBuilder(command, args);
            } else {
                pb = new ProcessBuilder(command);
            }
            // The program's output is discarded for the same reason as the script's above.
            Process process = pb.directory(new File(workingDir)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor();
        } else {
            // command, args and workingDir are each embedded in single-quoted literals; the script
            // exits with the started process's code, or with 1 when no process object comes back.
            String[] psCommand = {
                "powershell.exe",
                "-NoProfile",
                "-ExecutionPolicy", "Bypass",
                "-Command",
                "$p = Start-Process -WindowStyle Hidden -FilePath '" + escapeForPowerShell(command)
                    + "' -ArgumentList '" + escapeForPowerShell(args)
                    + "' -WorkingDirectory '" + escapeForPowerShell(workingDir)
                    + "' -Verb RunAs -PassThru -Wait; if ($p) { exit $p.ExitCode } else { exit 1 }"
            };
            Process process = new ProcessBuilder(psCommand).start();
            return process.waitFor();
        }
    }

    /**
     * Passes an empty argument string, which the direct path treats as no argument at all.
     */
    public static int runElevated(String command, String workingDir) throws IOException, InterruptedException {
        return runElevated(command, "", workingDir);
    }

    /**
     * Builds a one-line PowerShell command that uses the WScript.Shell COM object to write
     * name.lnk on the current user's desktop, pointing to target with the given arguments and
     * description, and waits for it. The icon assignment and its format placeholder are only added
     * when iconPath is non-null; otherwise the trailing empty string is an extra argument that
     * String.format ignores.
     */
    public static void createShortcut(String name, String target, String args, String description, String iconPath) throws IOException, InterruptedException {
        String script = String.format("$s=(New-Object -ComObject WScript.Shell).CreateShortcut([System.IO.Path]::Combine([Environment]::GetFolderPath('Desktop'), '%s.lnk'));$s.TargetPath='%s';$s.Arguments='%s';$s.Description='%s';" +
            (iconPath != null ? "$s.IconLocation='%s';" : "") + "$s.Save()",
            escapeForPowerShell(name), escapeForPowerShell(target), escapeForPowerShell(args), escapeForPowerShell(description),
            iconPath != null ? escapeForPowerShell(iconPath) : "");
        String[] command = {"powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", script};
        new ProcessBuilder(command).start().waitFor();
    }

    /**
     * Returns the first existing path among three fixed install locations, then the path read from
     * the App Paths registry key, or null when none exists or the query fails.
     */
    public static String findChromePath() {
        // If LocalAppData is unset, the third candidate begins with the text null and is resolved
        // relative to the working directory.
        String[] potentialPaths = {
            "C:\\Program Files\\Google\\Chrome\\Application\\chrome.exe",
            "C:\\Program Files (x86)\\Google\\Chrome\\Application\\chrome.exe",
            System.getenv("LocalAppData") + "\\Google\\Chrome\\Application\\chrome.exe"
        };

        for (String p : potentialPaths) {
            if (Files.exists(Path.of(p))) return p;
        }

        // Fall back to the App Paths registry entry
        try {
            Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-Command",
                "(Get-ItemProperty -Path 'HKLM:\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\chrome.exe' -ErrorAction SilentlyContinue).'(default)'").start();

            // Only the first output line is read; blank output or a path that does not exist falls
            // through to null.
            try (Scanner s = new Scanner(p.getInputStream())) {
                if (s.hasNextLine()) {
                    String foundPath = s.nextLine().trim();
                    if (!foundPath.isEmpty() && Files.exists(Path.of(foundPath))) {
                        return foundPath;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Deletes files as they are visited and each directory in postVisitDirectory, after its
     * contents, so directories are empty when removed. A missing path is a no-op, and a plain file
     * path deletes just that file. Any delete failure throws and stops the walk, leaving the rest
     * in place.
     */
    public static void deleteDirectory(Path path) throws IOException {
        if (!Files.exists(path)) return;
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Blanks every line that holds only pause, in any letter case and with optional surrounding
     * whitespace; (?m) makes ^ and $ match at each line. For example, PAUSE becomes an empty line,
     * but pause >nul stays.
     */
    public static void sanitizeBatchFile(Path batchFile) throws IOException {
        String content = new String(Files.readAllBytes(batchFile));
        String sanitized = content.replaceAll("(?im)^\\s*pause\\s*$", "");
        Files.write(batchFile, sanitized.getBytes());
    }

    /**
     * Checks candidates in order and returns the first one that exists. An empty argument list, or
     * no existing path, throws with all candidates listed.
     */
    public static Path resolveFirstExisting(String... candidates) throws IOException {
        return Arrays.stream(candidates)
                .map(Paths::get)
                .filter(Files::exists)
                .findFirst()
                .orElseThrow(() -> new IOException("None of the expected paths exist: " + Arrays.toString(candidates)));
    }

    /**
     * Walks root depth-first and returns the first regular file whose name equals fileName
     * ignoring case; a null or missing root gives empty. try-with-resources closes the walk's open
     * directory handles.
     */
    public static Optional<Path> findFirstFile(Path root, String fileName) throws IOException {
        if (root == null || !Files.exists(root)) {
            return Optional.empty();
        }
        try (Stream<Path> stream = Files.walk(root)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().equalsIgnoreCase(fileName))
                    .findFirst();
        }
    }

    /**
     * Script text that, for each service in order, restarts it if running or starts it otherwise,
     * and exits 1 unless it ends up Running. Names become quoted, comma-separated literals; for
     * example, A and B's give 'A', 'B''s'. With no names the array is empty and the script exits 0
     * without touching anything.
     */
    public static String buildServiceRefreshScript(String... serviceNames) {
        String joinedServices = Arrays.stream(serviceNames)
            .map(name -> "'" + escapeForPowerShell(name) + "'")
            .reduce((left, right) -> left + ", " + right)
            .orElse("");
        return "try {\n"
            + "  $ErrorActionPreference = 'Stop';\n"
            + "  $services = @(" + joinedServices + ");\n"
            + "  foreach ($serviceName in $services) {\n"
            + "    Write-Host \"--- Refreshing service: $serviceName ---\" -ForegroundColor Cyan;\n"
            + "    $service = Get-Service -Name $serviceName -ErrorAction Stop;\n"
            + "    if ($service.Status -eq 'Running') {\n"
            + "      Restart-Service -Name $serviceName -Force -ErrorAction Stop;\n"
            + "    } else {\n"
            + "      Start-Service -Name $serviceName -ErrorAction Stop;\n"
            + "    }\n"
            + "    $finalState = (Get-Service -Name $serviceName -ErrorAction Stop).Status;\n"
            + "    if ($finalState -ne 'Running') { throw \"Service $serviceName is in state $finalState\" };\n"
            + "  }\n"
            + "  exit 0;\n"
            + "} catch {\n"
            + "  Write-Host \"`nFATAL ERROR: $($_.Exception.Message)\" -ForegroundColor Red;\n"
            + "  exit 1;\n"
            + "}\n";
    }

    /**
     * Script text that runs cmd.exe del /f /s /q over the user temp folder, Windows temp,
     * prefetch, two browser cache folders, the update download folder and Windows logs, with
     * PowerShell errors set to SilentlyContinue. The backtick-escaped quotes keep the cache paths
     * quoted for cmd despite their spaces.
     */
    public static String getSystemCleanupScript() {
        return "Write-Host '--- Performing System Cleanup ---' -ForegroundColor Cyan;\n" +
            "$ErrorActionPreference = 'SilentlyContinue';\n" +
            "cmd.exe /c \"del /f /s /q %temp%\\* & del /f /s /q C:\\Windows\\Temp\\* & del /f /s /q C:\\Windows\\Prefetch\\* & del /f /s /q `\"$env:LocalAppData\\Google\\Chrome\\User Data\\Default\\Cache\\*`\" & del /f /s /q `\"$env:LocalAppData\\Microsoft\\Edge\\User Data\\Default\\Cache\\*`\" & del /f /s /q C:\\Windows\\SoftwareDistribution\\Download\\* & del /f /s /q C:\\Windows\\Logs\\*\"\n";
    }

    // Both probes only succeed when the process has administrator rights
    public static boolean isElevated() {
        // net session runs only when fsutil cannot be started at all; a nonzero fsutil exit
        // returns false without trying it.
        try {
            Process process = new ProcessBuilder("fsutil", "dirty", "query", "c:").start();
            return process.waitFor() == 0;
        } catch (Exception e) {
            try {
                Process p = new ProcessBuilder("net", "session").start();
                return p.waitFor() == 0;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    /**
     * Tries relativePath under the working directory, under its app subfolder, next to the running
     * executable, then under that folder's app subfolder, returning the first that exists. When
     * none exists, or the executable's path is unknown, it still returns the working-directory
     * path, so the result may not exist.
     */
    public static Path resolveResourcePath(String relativePath) {
        Path localPath = Paths.get(relativePath).toAbsolutePath();
        if (Files.exists(localPath)) {
            return localPath;
        }

        Path installedPath = Paths.get("app", relativePath).toAbsolutePath();
        if (Files.exists(installedPath)) {
            return installedPath;
        }

        try {
            // The current process's executable folder is the base for the last two candidates.
            String exePath = ProcessHandle.current().info().command().orElse("");
            if (exePath.isEmpty()) {
                return localPath;
            }
            Path exeDir = Paths.get(exePath).getParent();
            if (exeDir == null) {
                return localPath;
            }

            Path siblingPath = exeDir.resolve(relativePath).toAbsolutePath();
            if (Files.exists(siblingPath)) {
                return siblingPath;
            }

            Path siblingAppPath = exeDir.resolve("app").resolve(relativePath).toAbsolutePath();
            if (Files.exists(siblingAppPath)) {
                return siblingAppPath;
            }
        } catch (Exception ignored) {
        }

        return localPath;
    }

    /**
     * Doubles single quotes, the escape a single-quoted PowerShell literal uses; for example, it's
     * becomes it''s. A null value throws NullPointerException.
     */
    private static String escapeForPowerShell(String value) {
        return value.replace("'", "''");
    }
}
