/*
 * Runs an SQL script read from the app's assets against one SQLiteDatabase, treating each block of
 * lines up to an empty line as one statement. Each block is trimmed, compiled, executed and closed
 * before more lines are read. Text after the last empty line runs as a final statement.
 */
package app.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class SqlScriptRunner {
    private static final String LOG_TAG = "SQLReader";

    public final Context context;
    public final SQLiteDatabase database;

    public final boolean debugLogging;

    public SqlScriptRunner(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;

        this.debugLogging = false;
    }

    /**
     * An asset that cannot be opened is logged and turned into a RuntimeException. An SQL error
     * stops the run at that statement, and the scanner is closed either way.
     */
    public void runAssetScript(String fileName) {
        Scanner scanner = null;
        try {
            InputStream inputStream = this.context.getAssets().open(fileName);
            scanner = new Scanner(inputStream);
        } catch (IOException ex) {
            Logger.error(LOG_TAG, "Fail to read asset sql file", ex);
        }

        if (scanner == null) {
            throw new RuntimeException("Fail to open " + fileName + " asset");
        }

        // Statements are separated by empty lines
        StringBuilder builder = new StringBuilder();
        try {
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();

            builder.append(line);
            builder.append('\n');

            // Only a truly empty line ends a block. A line of spaces does not, and neither does a
            // semicolon, so statements on consecutive lines form one block.
            if (line.isEmpty()) {
                String sql = builder.toString().trim();
                if (!sql.isEmpty()) {
                    if (debugLogging) {
                        Logger.debug();
                    }
                    // The builder is reset only after a non-blank block. Runs of blank lines just
                    // add newlines, which trim removes.
                    builder = new StringBuilder();

                    SQLiteStatement stmt = this.database.compileStatement(sql);
                    try {
                        stmt.execute();
                    } finally {
                        stmt.close();
                    }
                }
            }
        }

        // A script with no final empty line still has its last block run here.
        String lastSql = builder.toString().trim();
        if (!lastSql.isEmpty()) {
            if (debugLogging) {
                Logger.debug();
            }

            SQLiteStatement stmt = this.database.compileStatement(lastSql);
            try {
                stmt.execute();
            } finally {
                stmt.close();
            }
        }
        } finally {
            scanner.close();
        }
    }
}
