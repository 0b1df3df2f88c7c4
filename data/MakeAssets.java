/*
 * Turns a plain-text network file into the serialized station graph and name list. A first pass
 * groups lines into blocks, a line code then its stations in order, and makes a vertex for each
 * new name. A second pass links neighbouring stations of each block both ways. Both objects then
 * go to the folder given in args[1].
 */
import com.alvinor.parisiti.demo.deserial.Deserializing;
import com.alvinor.parisiti.demo.dijkstra.Edge;
import com.alvinor.parisiti.demo.dijkstra.Vertex;
import com.alvinor.parisiti.demo.dijkstra.VertexMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the assets stationsMapDemo (a VertexMap) and stationsListDemo (the station names) from
 * network.txt: each hop of a line is an edge both ways, taking DEFAULT_METRO_DURATION and naming
 * the terminus it runs toward. Run: java -cp target/classes data/MakeAssets.java data/network.txt src/main/assets
 */
public class MakeAssets {

	public static void main(final String[] args) throws Exception {
		final VertexMap map = new VertexMap();
		final ArrayList<String> names = new ArrayList<String>();
		final List<List<String>> lines = new ArrayList<List<String>>();
		List<String> line = null;
		for (final String text : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
			if (text.startsWith("#")) {
				continue;
			} else if (text.trim().isEmpty()) {
				// A blank line closes the block, so the next text line starts a new one as its
				// code.
				line = null;
			} else if (line == null) {
				line = new ArrayList<String>();
				line.add(text.trim());
				lines.add(line);
			} else {
				// Station lines are name;latitude;longitude. A name seen before keeps its first
				// coordinates and its first place in the list.
				final String[] fields = text.split(";");
				line.add(fields[0]);
				if (map.get(fields[0]) == null) {
					map.put(fields[0], new Vertex(fields[0], Double.parseDouble(fields[1]), Double.parseDouble(fields[2])));
					names.add(fields[0]);
				}
			}
		}
		for (final List<String> stations : lines) {
			final String code = stations.get(0);
			// Index 0 is the code, so a block needs at least one station after it. For stations A,
			// B, C, the edges A→B and B→C point toward C, and C→B and B→A point toward A.
			final List<String> toFirst = Collections.singletonList(stations.get(1));
			final List<String> toLast = Collections.singletonList(stations.get(stations.size() - 1));
			for (int i = 1; i < stations.size() - 1; i++) {
				map.get(stations.get(i)).addEdge(new Edge(stations.get(i + 1), Deserializing.DEFAULT_METRO_DURATION, code,
						new ArrayList<String>(toLast), false));
				map.get(stations.get(i + 1)).addEdge(new Edge(stations.get(i), Deserializing.DEFAULT_METRO_DURATION, code,
						new ArrayList<String>(toFirst), false));
			}
		}
		write(new File(args[1], "stationsMapDemo"), map);
		write(new File(args[1], "stationsListDemo"), names);
		System.out.println(names.size() + " stations written to " + args[1]);
	}

	private static void write(final File file, final Object object) throws Exception {
		final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(object);
		out.close();
	}
}
