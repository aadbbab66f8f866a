/*
 * Two entry points feed one extraction routine. DecompressFromZip reads an archive that sits
 * inside a zip file such as the APK into memory, and Decompress opens a 7z file on disk. Both hand
 * a SevenZFile to extract, which finds the caller's progress method by reflection and sums the
 * sizes of all entries. It then writes each entry under the destination directory in archive
 * order, calling report after every buffer.
 */
package com.ixbevex.tech;

import com.ixbevex.tech.opengl.ManifestUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

/**
 * Extracts 7z archives for the installer and the downloader. Progress goes to the caller's private
 * onExtract(String, int): first (null, total bytes), then (entry name, bytes extracted so far).
 */
public final class SevenZip {

    /**
     * Extracts the archive stored under assetPath in the APK, a zip file, into extractPath.
     */
    public static void DecompressFromZip(String apkPath, String assetPath, String extractPath, Object installer)
            throws IOException {
        // The zip file stays open only while the archive is copied out, and the finally block
        // closes it on every path.
        ZipFile apk = new ZipFile(apkPath);
        try {
            ZipEntry entry = apk.getEntry(assetPath);
            // A missing asset fails with both names in the message before any progress is
            // reported.
            if (entry == null) {
                throw new FileNotFoundException(assetPath + " in " + apkPath);
            }
            InputStream in = apk.getInputStream(entry);
            byte[] archive;
            try {
                // SevenZFile needs a seekable channel, and a zip entry's stream is not seekable,
                // so the whole archive is held in memory at once.
                archive = IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
            // extract closes this SevenZFile itself, in its own finally block.
            extract(SevenZFile.builder().setSeekableByteChannel(new SeekableInMemoryByteChannel(archive)).get(),
                    extractPath, installer);
        } finally {
            apk.close();
        }
    }

    /**
     * The downloader must declare onExtract(String, int) in its own class, as extract requires.
     */
    public static void Decompress(String archive, String destDir, Object downloader) throws IOException {
        extract(SevenZFile.builder().setFile(archive).get(), destDir, downloader);
    }

    private static void extract(SevenZFile archive, String destDir, Object caller) throws IOException {
        try {
            // getDeclaredMethod only looks at the caller's exact class, so an inherited onExtract
            // is not found; setAccessible lets a private one be invoked.
            Method onExtract = caller.getClass().getDeclaredMethod("onExtract", String.class, int.class);
            onExtract.setAccessible(true);

            // Directory entries add their size too. With file entries of 1000 and 2500 bytes, the
            // first report is (null, 3500).
            long total = 0;
            for (SevenZArchiveEntry entry : archive.getEntries()) {
                total += entry.getSize();
            }
            report(onExtract, caller, null, total);

            byte[] buffer = new byte[32768];
            long done = 0;
            // getNextEntry moves to the next entry, and read then returns that entry's bytes until
            // it gives -1.
            for (SevenZArchiveEntry entry; (entry = archive.getNextEntry()) != null; ) {
                File file = new File(destDir, entry.getName());
                // Directories only get created and add nothing to the running count.
                if (entry.isDirectory()) {
                    ManifestUtils.ensureDirectory(file.getPath());
                    continue;
                }
                // The parent is created for each file, so extraction works even when no directory
                // entry comes first.
                ManifestUtils.ensureDirectory(file.getParent());
                OutputStream out = new FileOutputStream(file);
                try {
                    // done is never reset between entries. A 1000-byte entry "a" followed by a
                    // 2500-byte entry "b" reports ("a", 1000) and then ("b", 3500).
                    for (int n; (n = archive.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        report(onExtract, caller, entry.getName(), done);
                    }
                } finally {
                    out.close();
                }
            }
        } catch (NoSuchMethodException e) {
            // The finally block below still closes the archive when the caller has no onExtract.
            throw new IllegalArgumentException(caller + " takes no progress", e);
        } finally {
            archive.close();
        }
    }

    private static void report(Method onExtract, Object caller, String name, long bytes) throws IOException {
        try {
            // The byte count is narrowed from long to int to match onExtract's parameter.
            onExtract.invoke(caller, name, (int) bytes);
        } catch (InvocationTargetException e) {
            // onExtract throws only when the worker is interrupted
            throw new InterruptedIOException("Extraction interrupted");
        } catch (IllegalAccessException e) {
            // report's only checked exception stays IOException.
            throw new IllegalStateException(e);
        }
    }
}
