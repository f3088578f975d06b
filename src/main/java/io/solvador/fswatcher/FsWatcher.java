/*
 * Watches a directory, or its whole subtree, with the file system's WatchService and hands each
 * event to the registered observers as a file or directory callback. watch first walks the tree
 * through register and then blocks its thread taking keys. Each event passes through notify, and
 * in recursive mode a newly created directory is registered in turn. The directories set is shared
 * by register and notify so that deletes can still be classified after the path is gone. Observers
 * may be added or removed from other threads while watching, since the list is copy-on-write.
 */
package io.solvador.fswatcher;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FsWatcher
{
    private final Logger logger = LoggerFactory.getLogger(FsWatcher.class);
    private final CopyOnWriteArrayList<FsObserver> observers = new CopyOnWriteArrayList<>();
    // Directories seen by the walk or reported as created: a deleted path can no longer tell what it was
    private final Set<Path> directories = ConcurrentHashMap.newKeySet();

    public void addObserver(FsObserver observer)
    {
        this.observers.add(observer);
    }

    public void removeObserver(FsObserver observer)
    {
        this.observers.remove(observer);
    }

    /**
     * Returns a snapshot copy, so changing it leaves the watcher's own list untouched.
     */
    public Collection<? extends FsObserver> getObservers()
    {
        return new ArrayList<>(this.observers);
    }

    /**
     * Blocks the calling thread until it is interrupted, the watch service is closed, or the
     * root's key can no longer be reset. Other errors inside the loop are logged and watching goes
     * on, while a failure to set up the root is logged and returns at once.
     */
    public void watch(Path root, boolean recursive, boolean treatExistingAsNew, FileVisitOption... options)
    {
        try
        {
            WatchService watchService = root.getFileSystem().newWatchService();
            register(root, recursive, treatExistingAsNew, watchService, options);
            while (true)
            {
                try
                {
                    WatchKey key = watchService.take();
                    key.pollEvents().forEach(e -> {
                        // An overflow event has no context
                        Path child = e.context() == null ? (Path)key.watchable() : ((Path)key.watchable()).resolve((Path)e.context());
                        // Overflow kinds fall through to notify's last branch and are only logged
                        // as unhandled.
                        notify(child, (WatchEvent.Kind<Path>)e.kind());
                        if (recursive && StandardWatchEventKinds.ENTRY_CREATE.equals(e.kind()) && Files.isDirectory(child))
                            try
                            {
                                // Runs with treatExistingAsNew false, so entries already inside
                                // the new directory are not reported as created. A failure here is
                                // logged so that the rest of the batch is still delivered.
                                register(child, recursive, false, watchService, options);
                            } catch (RuntimeException ex)
                            {
                                this.logger.error("Exception registering directory: " + child, ex);
                            }
                    });
                    // Stop once the root directory itself is no longer watchable
                    if (!key.reset() && key.watchable().equals(root))
                        return;
                } catch (InterruptedException e)
                {
                    // Restores the interrupt flag so that callers can still see it.
                    Thread.currentThread().interrupt();
                    return;
                } catch (ClosedWatchServiceException e)
                {
                    return;
                } catch (Throwable t)
                {
                    this.logger.error("Exception watching directory: " + root, t);
                }
            }
        } catch (Throwable t)
        {
            this.logger.error("Exception registering directory: " + root, t);
        }
    }

    /**
     * Walks with unlimited depth when recursive, otherwise depth 1. Example: a non-recursive walk
     * of /a holding directory /a/b and file /a/f registers only /a and records /a and /a/b as
     * directories. With treatExistingAsNew it also fires directoryCreated for /a and /a/b and
     * fileCreated for /a/f.
     */
    private void register(Path directory, boolean recursive, boolean treatExistingAsNew, WatchService watchService, FileVisitOption... options)
    {
        try (Stream<Path> paths = Files.walk(directory, recursive ? Integer.MAX_VALUE : 1, options))
        {
            paths.forEach(path -> {
                try
                {
                    if (Files.isDirectory(path))
                        this.directories.add(path);
                    if (Files.isDirectory(path) && (recursive || path.equals(directory)))
                    {
                        this.logger.debug("Registering {}", path);
                        path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_MODIFY,
                                StandardWatchEventKinds.ENTRY_DELETE);
                        this.observers.forEach(o -> o.pathRegistered(path));
                    }
                    if (treatExistingAsNew)
                        notify(path, StandardWatchEventKinds.ENTRY_CREATE);
                } catch (IOException e)
                {
                    throw new RuntimeException("Error registering directory: " + path, e);
                }
            });
        } catch (IOException e)
        {
            throw new RuntimeException("Error registering directory: " + directory, e);
        }
    }

    /**
     * Uses parallel streams, so one event may reach different observers at once, on different
     * threads and in no fixed order.
     */
    private void notify(Path path, WatchEvent.Kind<Path> event)
    {
        this.logger.debug("{} event received for {}", event, path);
        if (StandardWatchEventKinds.ENTRY_CREATE.equals(event) && Files.isDirectory(path))
            this.directories.add(path);

        if (StandardWatchEventKinds.ENTRY_CREATE.equals(event))
            this.observers.parallelStream().forEach(o -> {
                if (Files.isDirectory(path))
                    o.directoryCreated(path);
                else
                    o.fileCreated(path);
            });
        else if (StandardWatchEventKinds.ENTRY_MODIFY.equals(event))
            this.observers.parallelStream().forEach(o -> {
                if (Files.isDirectory(path))
                    o.directoryModified(path);
                else
                    o.fileModified(path);
            });
        else if (StandardWatchEventKinds.ENTRY_DELETE.equals(event))
        {
            // Returns true only for a path recorded as a directory. It also forgets that path, so
            // a later file with the same name is classed as a file.
            boolean directory = this.directories.remove(path);
            this.observers.parallelStream().forEach(o -> {
                if (directory)
                    o.directoryDeleted(path);
                else
                    o.fileDeleted(path);
            });
        }
        else
            this.logger.warn("Unhandled event: {}", event);
    }
}
