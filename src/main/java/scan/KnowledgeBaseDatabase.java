package scan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The encrypted H2 knowledge base, opened read-only and only if its file exists. The password is
 * H2's form: the file password, a space, the user password.
 */
public final class KnowledgeBaseDatabase {
    private static final String FILE_SUFFIX = ".mv.db";

    private final Path file;
    private final String password;

    public KnowledgeBaseDatabase(Path file, String password) {
        if (!Files.isRegularFile(file)) {
            throw new IllegalStateException("Knowledge base not found: " + file.toAbsolutePath());
        }
        this.file = file.toAbsolutePath();
        this.password = password;
    }

    public static Path databasePath(WorkspacePaths workspace) {
        return workspace.databaseFile();
    }

    public Connection open() {
        String name = file.toString();
        name = name.endsWith(FILE_SUFFIX) ? name.substring(0, name.length() - FILE_SUFFIX.length()) : name;
        try {
            return DriverManager.getConnection(
                    "jdbc:h2:file:" + name + ";CIPHER=AES;ACCESS_MODE_DATA=r;IFEXISTS=TRUE", "sa", password);
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    /** Runs a query that takes no values and hands each row to the reader. */
    void forEachRow(String sql, RowReader reader) {
        try (Connection connection = open();
                Statement statement = connection.createStatement();
                ResultSet row = statement.executeQuery(sql)) {
            while (row.next()) {
                reader.read(row);
            }
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    /** A comma-separated column as a list; null or blank gives an empty list. */
    static List<String> list(String text) {
        return text == null || text.isBlank() ? List.of() : Arrays.stream(text.split(",")).map(String::trim).toList();
    }

    /** A comma-separated list of name=value pairs, in order. */
    static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : list(text)) {
            int equals = pair.indexOf('=');
            pairs.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
        }
        return pairs;
    }

    private IllegalStateException failure(SQLException ex) {
        return new IllegalStateException("Cannot read the knowledge base " + file + ": "
                + ex.getMessage().lines().findFirst().orElse(""), ex);
    }

    interface RowReader {
        void read(ResultSet row) throws SQLException;
    }
}
