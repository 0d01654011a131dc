/*
 * Tests DataAccess, which maps names to pooled data sources, running single operations, operation
 * lists and SQL batches against each test's own in-memory H2 database. setUp registers that pool
 * under "t" and creates table t; tearDown closes it. The tests check results, rollback on failure,
 * and that connections go back to the pool.
 */
package io.alvetor;

import static io.alvetor.Example.op;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zaxxer.hikari.HikariDataSource;

class DataAccessTest {
	private static final String INSERT = "INSERT INTO t (name) VALUES (?)";
	/**
	 * Incremented by each pool() call, so every pool gets a distinct database name (t0, t1, ...);
	 * it is static because JUnit builds a new instance per test.
	 */
	private static int count;
	/**
	 * The singleton is shared across tests, so each setUp registers "t" again, replacing the
	 * previous test's pool.
	 */
	private DataAccess da = DataAccess.getInstance();
	private HikariDataSource pool;

	private static HikariDataSource pool() {
		HikariDataSource ds = new HikariDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the pool holds no open
		// connection.
		ds.setJdbcUrl("jdbc:h2:mem:t" + count++ + ";DB_CLOSE_DELAY=-1");
		return ds;
	}

	private List<Object> names() throws SQLException {
		return da.execute(op("t", "SELECT name FROM t ORDER BY id", 0)).listResult();
	}

	private static Op<Object> insert(String name) {
		return op("t", INSERT, 0, name);
	}

	@BeforeEach
	void setUp() throws SQLException {
		pool = pool();
		da.addDataSource("t", pool);
		da.executeBatch("t", List.of("CREATE TABLE t (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(9) NOT NULL)"));
	}

	@AfterEach
	void tearDown() {
		pool.close();
	}

	@Test
	void registersAndLooksUpDataSources() throws SQLException {
		HikariDataSource other = pool();
		// Registering under a name already in use replaces the earlier source, as assertSame
		// confirms.
		da.addDataSource("t", other);
		assertSame(other, da.getDataSource("t"));
		try (Connection conn = da.getConnection("t")) {
			assertTrue(conn.isValid(1));
		}
		assertNull(da.getConnection("none"));
		other.close();
	}

	@Test
	void executesOneOp() throws SQLException {
		// With RETURN_GENERATED_KEYS the result is the generated id, 1 for the first row of a
		// fresh table.
		assertEquals(1, da.execute(op("t", INSERT, Statement.RETURN_GENERATED_KEYS, "a")).uniqResult());
		da.execute(insert("b"));
		assertEquals(List.of("a", "b"), names());
		OpResult<Object> none = da.execute(op("t", "SELECT name FROM t WHERE id > ?", 0, 5));
		assertNull(none.uniqResult());
		assertEquals(List.of(), none.listResult());
	}

	@Test
	void runsOpsInOneTransaction() throws SQLException {
		assertEquals(2, da.executeTransaction(List.of(insert("a"), insert("b"))).size());
		// insert(null) violates NOT NULL, and the names check below shows that "c" was rolled back
		// with it.
		assertThrows(RuntimeException.class, () -> da.executeTransaction(List.of(insert("c"), insert(null))));
		assertEquals(List.of("a", "b"), names());
		assertThrows(RuntimeException.class, () -> da.executeTransaction(List.of()));
		assertThrows(SQLException.class, () -> da.executeTransaction(List.of(op("t", "SHUTDOWN", 0))));
		// Zero active connections after the failures shows each path returned its connection.
		assertEquals(0, pool.getHikariPoolMXBean().getActiveConnections());
	}

	@Test
	void runsBatchInOneTransaction() throws SQLException {
		String a = "INSERT INTO t (name) VALUES ('a')";
		assertArrayEquals(new int[] { 1, 1 }, da.executeBatch("t", List.of(a, a)));
		assertThrows(RuntimeException.class, () -> da.executeBatch("t", List.of(a, "INSERT INTO t (name) VALUES (NULL)")));
		assertEquals(List.of("a", "a"), names());
		assertThrows(SQLException.class, () -> da.executeBatch("t", List.of("SHUTDOWN")));
		assertEquals(0, pool.getHikariPoolMXBean().getActiveConnections());
	}

	@Test
	void shutdownClosesPools() {
		da.shutdown();
		assertTrue(pool.isClosed());
	}
}
