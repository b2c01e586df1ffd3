package de.dorlaza.androlyzer.graphdb;

/**
 * Graph DB factory DUMMY for plain Java use (all in-memory)
 */
public class JreGraphDBFactory implements GraphDBFactory {

	private boolean forceSQL;

	public JreGraphDBFactory() {
		forceSQL = false;
	}

	public void setForceSql(boolean forceSQL) {
		this.forceSQL = forceSQL;
	}

	@Override
	public GraphDB<String> getInMemoryGraphDB() {
		// Both paths return the same in-memory HPPCGraph here, so forceSQL makes no difference.
		return forceSQL ? getFileGraphDB() : new HPPCGraph<String>();
	}

	@Override
	public GraphDB<String> getFileGraphDB() {
		// no file-based graph available, fall back to an in-memory graph
		return new HPPCGraph<String>();
	}

	@Override
	public boolean isSwapNecessary() {
		// Always false, because every graph from this factory lives in memory.
		return false;
	}
}
