package nl.solleria.jimbo.osmdroid.tileprovider;

import android.content.Context;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * Tile provider over one map archive file, such as the tile database (mapdata.sqlite) of an
 * installed route. Tiles come from the archive only, nothing is downloaded; zoom levels the archive
 * lacks are approximated from its lower zoom levels.
 */
public class MapArchiveTileProviderBasic extends MapTileProviderArray {

    /** The archive read; empty when the file could not be opened */
    protected IArchiveFile[] archives;

    /**
     * The archive's tiles of osmdroid's default tile source (Mapnik).
     */
    public MapArchiveTileProviderBasic(Context context, String path) {
        this(new SimpleRegisterReceiver(context), TileSourceFactory.DEFAULT_TILE_SOURCE, path, false);
    }

    /**
     * @param ignoreTileSource when true, the archive's tiles are read whatever tile source name
     *                         they were stored under
     */
    public MapArchiveTileProviderBasic(Context context, XYTileSource tileSource, String path, boolean ignoreTileSource) {
        this(new SimpleRegisterReceiver(context), tileSource, path, ignoreTileSource);
    }

    protected MapArchiveTileProviderBasic(IRegisterReceiver registerReceiver, ITileSource tileSource, String path, boolean ignoreTileSource) {
        super(tileSource, registerReceiver);
        // A missing or unreadable file gives a provider without tiles.
        IArchiveFile archive = ArchiveFileFactory.getArchiveFile(new File(path));
        archives = archive == null ? new IArchiveFile[0] : new IArchiveFile[]{archive};

        MapTileFileArchiveProvider archiveProvider = new MapTileFileArchiveProvider(registerReceiver, tileSource, archives, ignoreTileSource);
        MapTileApproximater approximater = new MapTileApproximater();
        approximater.addProvider(archiveProvider);
        mTileProviderList.add(archiveProvider);
        mTileProviderList.add(approximater);
    }

    /**
     * Closes the archive files.
     */
    public void closeSources() {
        for (IArchiveFile archive : archives) {
            archive.close();
        }
    }
}
