/*
 * Tests FsWatcher by running its blocking watch on a background thread against a fresh "root"
 * directory, while a Recorder stores each observer callback as a "kind path" string. The start
 * helper registers the recorder, launches the thread and waits until events flow. The stop helper
 * deletes the whole tree and expects watch to return. System.err is redirected to an in-memory
 * buffer for each test so LoggingFsObserver output can be checked, and restored in tearDown. The
 * await helper polls the recorded list for up to 10 seconds.
 */
package io.solvador.fswatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FsWatcherTest
{
    /**
     * Captured once when the class loads, so tearDown can put back the real stream after setUp has
     * replaced it.
     */
    private static final PrintStream ERR = System.err;

    @TempDir
    Path temp;
    private Path root;
    private Thread thread;
    private final FsWatcher watcher = new FsWatcher();
    private final Recorder recorder = new Recorder();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() throws Exception
    {
        // The root sits one level below the temp directory so stop can delete the root itself
        // while tests still create siblings such as "missing", "target" or "loop" beside it.
        this.root = Files.createDirectory(this.temp.resolve("root"));
        // Autoflush is on so logged text is already in the buffer when a test reads it.
        System.setErr(new PrintStream(this.log, true));
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // Tests that already called stop have removed the root, and Files.walk in stop would throw
        // NoSuchFileException on a missing root.
        if (Files.exists(this.root))
            stop();
        System.setErr(ERR);
    }

    @Test
    void reportsChangesDirectlyInTheRootOnly() throws Exception
    {
        Path sub = Files.createDirectory(this.root.resolve("sub"));
        start(false, false);
        Path file = this.root.resolve("f");
        Files.writeString(file, "a");
        await("fileCreated " + file, "fileModified " + file);
        Files.delete(file);
        await("fileDeleted " + file);
        Path directory = Files.createDirectory(this.root.resolve("d"));
        await("directoryCreated " + directory);
        // Only the timestamp changes here, so the expected event is a modification of the
        // directory, with nothing created or removed.
        Files.setLastModifiedTime(directory, FileTime.fromMillis(0));
        await("directoryModified " + directory);
        Files.delete(directory);
        // The sub directory existed before a non-recursive start, so its contents are not watched:
        // this create and delete must go unreported, and only the deletion of sub itself is
        // expected.
        Files.createFile(sub.resolve("x"));
        Files.delete(sub.resolve("x"));
        Files.delete(sub);
        await("directoryDeleted " + directory, "directoryDeleted " + sub);
        stop();
        assertFalse(this.recorder.events.contains("fileCreated " + sub.resolve("x")));
    }

    @Test
    void recursiveWatchRegistersAndReportsTheWholeTree() throws Exception
    {
        Path deep = Files.createDirectories(this.root.resolve("a/b"));
        start(true, false);
        // Checked without waiting, since start returns only after the walk has registered the
        // tree.
        assertTrue(this.recorder.events.contains("pathRegistered " + deep));
        Files.createFile(deep.resolve("f"));
        await("fileCreated " + deep.resolve("f"));
        // Both levels appear in one call, so the watcher must register the inner directory it did
        // not see being created on its own.
        Path added = Files.createDirectories(this.root.resolve("new/inner"));
        await("pathRegistered " + added);
        Files.createFile(added.resolve("f"));
        await("fileCreated " + added.resolve("f"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void reportsWhatExistsAsCreated(boolean recursive) throws Exception
    {
        Files.createFile(this.root.resolve("a0"));
        Files.createDirectories(this.root.resolve("old/deep"));
        Files.createFile(this.root.resolve("old/deep/f0"));
        start(recursive, true);
        await("fileCreated " + this.root.resolve("a0"), "directoryCreated " + this.root.resolve("old"));
        // The file two levels down is reported only when the walk is recursive; the direct entries
        // are reported either way.
        assertEquals(recursive, this.recorder.events.contains("fileCreated " + this.root.resolve("old/deep/f0")));
    }

    @Test
    void watchReturnsOnceTheRootIsDeletedOrCannotBeRegisteredOrOnInterrupt() throws Exception
    {
        this.watcher.addObserver(new LoggingFsObserver());
        start(true, false);
        // Logging waits for this lock, so the events overflow the key
        synchronized (System.err)
        {
            for (int i = 0; i < 1000; i++)
                Files.createFile(this.root.resolve("f" + i));
        }
        // Even after the overflow, deleting the root must still end the watch.
        stop();
        Path missing = this.temp.resolve("missing");
        // assertTimeoutPreemptively runs watch on another thread and fails if it is still running
        // after 10 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> this.watcher.watch(missing, false, false));
        // The failure reaches the log through the LoggingFsObserver added at the start of this
        // test.
        assertTrue(this.log.toString().contains("Exception registering directory: " + missing));
        // The recorder is added again by start; await uses containsAll, so repeated entries do not
        // affect it.
        Files.createDirectory(this.root);
        start(false, false);
        this.thread.interrupt();
        this.thread.join(10000);
        assertFalse(this.thread.isAlive());
    }

    @Test
    void removedObserverHearsNothingMore() throws Exception
    {
        Recorder removed = new Recorder();
        this.watcher.addObserver(removed);
        start(false, false);
        this.watcher.removeObserver(removed);
        // Snapshot taken after removal; later events must leave this count unchanged.
        int heard = removed.events.size();
        Files.createFile(this.root.resolve("f"));
        await("fileCreated " + this.root.resolve("f"));
        assertEquals(heard, removed.events.size());
    }

    @Test
    void loggingObserverLogsEachEvent() throws Exception
    {
        this.watcher.addObserver(new LoggingFsObserver());
        start(false, false);
        Files.createFile(this.root.resolve("f"));
        // stop returns only after the watch has handled earlier events, so the log is complete
        // when read.
        stop();
        assertTrue(this.log.toString().contains("File created: " + this.root.resolve("f")));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void followLinksRegistersDirectoriesBelowALink(boolean followLinks) throws Exception
    {
        Files.createDirectories(this.temp.resolve("target/inner"));
        Files.createSymbolicLink(this.root.resolve("link"), this.temp.resolve("target"));
        // An empty array gives the default walk, which does not follow links.
        start(true, false, followLinks ? new FileVisitOption[] {FileVisitOption.FOLLOW_LINKS} : new FileVisitOption[0]);
        // The inner directory is reachable from the root only through the link.
        assertEquals(followLinks, this.recorder.events.contains("pathRegistered " + this.root.resolve("link/inner")));
        Path loop = Files.createDirectory(this.temp.resolve("loop"));
        // The relative target "." points back at loop itself, so following it would cycle. Moving
        // loop in after start makes the watcher register a new directory that contains the cycle,
        // in both modes.
        Files.createSymbolicLink(loop.resolve("self"), Path.of("."));
        Files.move(loop, this.root.resolve("loop"));
        await("pathRegistered " + this.root.resolve("loop"));
        stop();
    }

    // Starts the watch and returns once its walk is done and its events are coming in.
    private void start(boolean recursive, boolean treatExistingAsNew, FileVisitOption... options) throws Exception
    {
        this.watcher.addObserver(this.recorder);
        // Run on its own thread because watch blocks until the root is deleted, it cannot
        // register, or it is interrupted.
        this.thread = new Thread(() -> this.watcher.watch(this.root, recursive, treatExistingAsNew, options));
        this.thread.start();
        await("pathRegistered " + this.root);
        // Waiting for this write's modify event shows the watcher is already delivering events, so
        // changes made after start are not missed.
        Files.writeString(this.root.resolve("marker"), "x");
        await("fileModified " + this.root.resolve("marker"));
    }

    // Deletes the root and checks that the watch returns, once it has handled every event before.
    private void stop() throws Exception
    {
        try (Stream<Path> paths = Files.walk(this.root))
        {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted; File.delete returns false instead of throwing.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        this.thread.join(10000);
        // Fails if watch has not returned within the 10-second join.
        assertFalse(this.thread.isAlive());
    }

    private void await(String... events) throws Exception
    {
        // Checks every 10 ms until all given events are present; after 10 seconds the assertion
        // fails and shows what was heard.
        for (long end = System.currentTimeMillis() + 10000; !this.recorder.events.containsAll(List.of(events)); Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end, "Not heard: " + List.of(events) + " in " + this.recorder.events);
    }

    private static class Recorder extends FsObserverAdapter
    {
        /**
         * Copy-on-write because the watcher thread adds entries while the test thread reads and
         * iterates the list.
         */
        private final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void pathRegistered(Path path)
        {
            this.events.add("pathRegistered " + path);
        }

        @Override
        public void fileCreated(Path file)
        {
            this.events.add("fileCreated " + file);
        }

        @Override
        public void fileModified(Path file)
        {
            this.events.add("fileModified " + file);
        }

        @Override
        public void fileDeleted(Path file)
        {
            this.events.add("fileDeleted " + file);
        }

        @Override
        public void directoryCreated(Path directory)
        {
            this.events.add("directoryCreated " + directory);
        }

        @Override
        public void directoryModified(Path directory)
        {
            this.events.add("directoryModified " + directory);
        }

        @Override
        public void directoryDeleted(Path directory)
        {
            this.events.add("directoryDeleted " + directory);
        }
    }
}
