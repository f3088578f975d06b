/*
 * Callbacks that FsWatcher invokes for each registered directory and for each file or directory
 * that is created, modified or deleted.
 */
package io.solvador.fswatcher;

import java.nio.file.Path;

interface FsObserver
{
    void pathRegistered(Path path);

    void fileCreated(Path file);

    void fileModified(Path file);

    void fileDeleted(Path file);

    void directoryCreated(Path directory);

    void directoryModified(Path directory);

    void directoryDeleted(Path directory);
}
