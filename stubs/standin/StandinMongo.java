// Stand-in for a MongoDB server: mongo-java-server in memory on 127.0.0.1, until killed.
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class StandinMongo {
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
		System.out.println("Listening on 127.0.0.1:" + port);
	}
}
