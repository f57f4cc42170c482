/*
 * Identifies reserved paths within an imported project, lists directories with an explicit
 * failure, and replaces files through a synced temporary copy that keeps the previous file's
 * permissions.
 */
package com.zenvinex.dcode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/** File-system helpers for project archives. */
final class ProjectArchiveFiles {
    private ProjectArchiveFiles() {}

    /**
     * Matches reserved entries exactly or anything beneath them: ".git/config" is reserved but
     * ".gitignore" is not, and ".dcode/index.json" matches only exactly.
     */
    static boolean isReservedProjectPath(String relative) {
        if (relative == null) return false;
        String canonical = relative.replace(File.separatorChar, '/');
        return canonical.equals(".git") || canonical.startsWith(".git/")
                || canonical.equals(".dcode/sessions") || canonical.startsWith(".dcode/sessions/")
                || canonical.equals(".dcode/rewind") || canonical.startsWith(".dcode/rewind/")
                || canonical.equals(".dcode/processes") || canonical.startsWith(".dcode/processes/")
                || canonical.equals(".dcode/index.json");
    }

    /**
     * Both paths are canonicalized, resolving symbolic links. A candidate equal to the root or
     * outside it throws IOException instead of returning false.
     */
    static boolean isReservedProjectPath(File projectRoot, File candidate) throws IOException {
        Path root = projectRoot.getCanonicalFile().toPath();
        Path child = candidate.getCanonicalFile().toPath();
        if (!child.startsWith(root) || child.equals(root)) {
            throw new IOException("Project path is outside the import workspace.");
        }
        return isReservedProjectPath(root.relativize(child).toString().replace(File.separatorChar, '/'));
    }

    static File[] listChildren(File directory) throws IOException {
        File[] children = directory.listFiles();
        // listFiles returns null on an I/O failure or a non-directory; an empty directory yields
        // an empty array.
        if (children == null) throw new IOException("Could not read project directory: " + directory.getName());
        return children;
    }

    static void copyFileAtomicallyPreservingMode(File source, File destination) throws IOException {
        File parent = destination.getParentFile();
        if (parent == null) throw new IOException("Destination has no parent directory.");
        // isDirectory is rechecked because mkdirs also returns false when another writer created
        // the folder first.
        if (!parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Could not create project folder for " + destination.getName());
        }
        // Permissions are read from the file being replaced; a new destination keeps the default
        // mode of the temporary file.
        boolean executable = destination.exists() && destination.canExecute();
        Set<PosixFilePermission> posixMode = null;
        if (destination.exists()) {
            try { posixMode = Files.getPosixFilePermissions(destination.toPath()); }
            catch (UnsupportedOperationException ignored) { /* file system without POSIX permissions */ }
        }

        // The temporary file sits in the destination folder so the move stays on one file system;
        // createNewFile fails rather than reuse an existing name.
        File temporary = new File(parent, destination.getName() + ".dcode-import-" + System.nanoTime());
        if (!temporary.createNewFile()) throw new IOException("Could not reserve a temporary import file.");
        try {
            try (InputStream input = new BufferedInputStream(Files.newInputStream(source.toPath()));
                 FileOutputStream raw = new FileOutputStream(temporary);
                 BufferedOutputStream output = new BufferedOutputStream(raw)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                output.flush();
                // Data is synced to disk before the rename, so the replaced file never points at
                // unwritten content.
                raw.getFD().sync();
            }
            // Full POSIX permissions are copied when available; otherwise only the executable bit
            // is restored, for all users.
            if (posixMode != null) Files.setPosixFilePermissions(temporary.toPath(), posixMode);
            else if (executable && !temporary.setExecutable(true, false)) {
                throw new IOException("Could not preserve executable permission for " + destination.getName());
            }
            try {
                Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Fall back to a non-atomic replace; the content was already synced to the temporary file.
                Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file no longer exists; on any failure it is
            // removed here.
            if (temporary.exists()) temporary.delete();
        }
    }
}
