import java.nio.file.Path;

import io.solvador.fswatcher.FsWatcher;
import io.solvador.fswatcher.LoggingFsObserver;

// Logs every event in args[0] (recursive = args[1], treatExistingAsNew = args[2]) until it is deleted.
public class WatchDirectory
{
    public static void main(String[] args)
    {
        FsWatcher watcher = new FsWatcher();
        watcher.addObserver(new LoggingFsObserver());
        // Any argument other than "true", in any case, parses as false; fewer than three arguments
        // throw.
        watcher.watch(Path.of(args[0]), Boolean.parseBoolean(args[1]), Boolean.parseBoolean(args[2]));
    }
}
