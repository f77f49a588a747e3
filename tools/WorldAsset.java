/*
 * Prints the SQL of the bundled world asset (R.string.STORE_ASSET, src/main/assets/world.mbtiles):
 * an MBTiles table of zoom 0 and 1 vector tiles, each a one-layer tile ("world", one polygon over
 * the whole tile), encrypted with the app's own Cryptography the way MapsControlV_0_0_10.decryptTile
 * reads it (AES/CBC/PKCS5Padding, key from "z,x,row", row counted from the bottom). Run from the
 * project root:
 *   A=~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac -d /tmp/wa -cp $A src/main/java/in_s/plyask/tca/util/Cryptography.java
 *   rm -f src/main/assets/world.mbtiles; java -cp /tmp/wa:$A tools/WorldAsset.java | sqlite3 src/main/assets/world.mbtiles
 */
import in_s.plyask.tca.util.Cryptography;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class WorldAsset {
    public static void main(String[] args) throws Exception {
        System.out.println("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob);");
        // The unique index allows one tile per zoom, column and row, so inserting the same tile
        // twice fails.
        System.out.println("CREATE UNIQUE INDEX tile_index on tiles (zoom_level, tile_column, tile_row);");
        File tmp = File.createTempFile("tile", ".bin");
        // Zooms 0 and 1 only, giving 1 + 4 = 5 tiles. All have the same content and differ only in
        // their key.
        for (int z = 0; z < 2; z++) {
            for (int x = 0; x < (1 << z); x++) {
                for (int row = 0; row < (1 << z); row++) {
                    android.util.Pair<SecretKey, IvParameterSpec> key = Cryptography.generateKeyFromTile(z + "," + x + "," + row);
                    // Each new FileOutputStream empties tmp, so the hex below holds only this
                    // tile.
                    Cryptography.encryptFile("AES/CBC/PKCS5Padding", key.first, key.second,
                            new ByteArrayInputStream(tile()), new FileOutputStream(tmp));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : Files.readAllBytes(tmp.toPath())) hex.append(String.format("%02x", b));
                    // X'..' is SQLite's blob literal.
                    System.out.println("INSERT INTO tiles VALUES (" + z + "," + x + "," + row + ",X'" + hex + "');");
                }
            }
        }
        tmp.delete();
    }

    // Mapbox Vector Tile 2.1: layer "world", extent 4096, one polygon feature covering the tile.
    static byte[] tile() {
        byte[] geometry = {9, 0, 0, 26, (byte) 0x80, 0x40, 0, 0, (byte) 0x80, 0x40, (byte) 0xff, 0x3f, 0, 15};
        ByteArrayOutputStream feature = new ByteArrayOutputStream();
        feature.write(0x18); feature.write(3);                       // type = POLYGON
        // Each length is written as a single byte, which is a valid varint only below 128. A
        // longer geometry, name or feature would need a multi-byte varint.
        feature.write(0x22); feature.write(geometry.length); feature.write(geometry, 0, geometry.length);
        ByteArrayOutputStream layer = new ByteArrayOutputStream();
        layer.write(0x78); layer.write(2);                           // version = 2
        // The test looks for this layer name in the served tile.
        layer.write(0x0a); layer.write(5); layer.writeBytes("world".getBytes());
        layer.write(0x12); layer.write(feature.size()); layer.writeBytes(feature.toByteArray());
        layer.write(0x28); layer.write(0x80); layer.write(0x20);     // extent = 4096
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        // layer.size() must also stay below 128 to fit in its one-byte length.
        tile.write(0x1a); tile.write(layer.size()); tile.writeBytes(layer.toByteArray());
        return tile.toByteArray();
    }
}
