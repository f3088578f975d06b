/*
 * Gives every observer callback an empty body, so a subclass overrides only the events it cares
 * about and silently ignores the rest, as LoggingFsObserver does.
 */
package io.solvador.fswatcher;

import java.nio.file.Path;

public class FsObserverAdapter implements FsObserver
{
    @Override
    public void pathRegistered(Path path)
    {

    }

    @Override
    public void fileCreated(Path file)
    {

    }

    @Override
    public void fileModified(Path file)
    {

    }

    @Override
    public void fileDeleted(Path file)
    {

    }

    @Override
    public void directoryCreated(Path directory)
    {

    }

    @Override
    public void directoryModified(Path directory)
    {

    }

    @Override
    public void directoryDeleted(Path directory)
    {

    }
}
