/*
 * Writes one info-level log line per watcher callback, naming the event and the path. It overrides
 * all seven callbacks, so none of the adapter's empty bodies apply. Attach it with
 * FsWatcher.addObserver to trace watcher activity.
 */
package io.solvador.fswatcher;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingFsObserver extends FsObserverAdapter
{
    /**
     * Named after this class rather than the watcher, so its output can be enabled or silenced
     * apart from FsWatcher's own debug logging.
     */
    private final Logger logger = LoggerFactory.getLogger(LoggingFsObserver.class);

    @Override
    public void pathRegistered(Path path)
    {
        this.logger.info("Path registered: {}", path);
    }

    @Override
    public void fileCreated(Path file)
    {
        this.logger.info("File created: {}", file);
    }

    @Override
    public void fileModified(Path file)
    {
        this.logger.info("File modified: {}", file);
    }

    @Override
    public void fileDeleted(Path file)
    {
        this.logger.info("File deleted: {}", file);
    }

    @Override
    public void directoryCreated(Path directory)
    {
        this.logger.info("Directory created: {}", directory);
    }

    @Override
    public void directoryModified(Path directory)
    {
        this.logger.info("Directory modified: {}", directory);
    }

    @Override
    public void directoryDeleted(Path directory)
    {
        this.logger.info("Directory deleted: {}", directory);
    }
}
