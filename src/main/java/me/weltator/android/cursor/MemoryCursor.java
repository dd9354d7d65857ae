/*
 * Keeps rows as Object arrays in a list and serves them through the AbstractCursor interface, so
 * data held in memory can be read wherever a Cursor is expected. The public mutators add, insert,
 * move, edit and remove rows by absolute index. The typed getters read the row at the base class's
 * current position, mPos. They convert a Number through its own conversion, parse the toString of
 * any other value, and turn null into zero. getType classifies each cell by its Java type, not by
 * column.
 */
package me.weltator.android.cursor;

import android.database.AbstractCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存中的Cursor （实现了AbstractCursor）
 * 一般用于把内存中的数据通过Cursor的接口的来调用。
 */
public class MemoryCursor extends AbstractCursor {

    /**
     * Each row is the array passed to addRow or insertRow, stored by reference, and nothing checks
     * its length against columnNames.
     */
    private List<Object[]> rows;
    private final String[] columnNames;

    /**
     * cap only sets the initial capacity of the backing ArrayList and does not limit how many rows
     * can be added.
     */
    public MemoryCursor(String[] columnNames, int cap) {
        this.columnNames = columnNames;
        rows = new ArrayList<Object[]>(cap);
    }

    public MemoryCursor(String[] columnNames) {
        this(columnNames, 16);
    }

    /**
     * Uses the position kept by AbstractCursor's move methods; before the first move mPos is -1,
     * so a getter throws IndexOutOfBoundsException, and a column past the row's length throws
     * ArrayIndexOutOfBoundsException.
     */
    private Object valueAt(int column) {
        Object value = rows.get(mPos)[column];
        return value;
    }

    public void addRow(Object... columns) {
        rows.add(columns);
    }
    
    /**
     * Shifts the row at location and every later row down by one; location may equal getCount() to
     * append.
     */
    public void insertRow(int location, Object... columns) {
        rows.add(location, columns);
    }

    /**
     * Row and column are absolute indexes and do not depend on the cursor position.
     */
    public void updateCell(int row, int column, Object obj) {
        rows.get(row)[column] = obj;
    }

    public void removeRow(int location) {
        rows.remove(location);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getString(int column) {
        Object value = valueAt(column);
        if (value == null) return null;
        return value.toString();
    }

    /**
     * Numbers are narrowed, so an Integer 70000 gives 4464 through shortValue, while the string
     * "70000" makes parseShort throw NumberFormatException.
     */
    @Override
    public short getShort(int column) {
        Object value = valueAt(column);
        if (value == null) return 0;
        if (value instanceof Number) {
            return ((Number) value).shortValue();
        } else {
            return Short.parseShort(value.toString());
        }
    }

    @Override
    public int getInt(int column) {
        Object value = valueAt(column);
        if (value == null) return 0;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else {
            // A string cell such as "12" parses to 12, while "12.5" or "" throws
            // NumberFormatException.
            return Integer.parseInt(value.toString());
        }
    }

    @Override
    public long getLong(int column) {
        Object value = valueAt(column);
        if (value == null) return 0L;
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else {
            return Long.parseLong(value.toString());
        }
    }

    @Override
    public float getFloat(int column) {
        Object value = valueAt(column);
        if (value == null) return 0f;
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else {
            return Float.parseFloat(value.toString());
        }
    }

    @Override
    public double getDouble(int column) {
        Object value = valueAt(column);
        if (value == null) return 0.0;
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else {
            return Double.parseDouble(value.toString());
        }
    }

    @Override
    public byte[] getBlob(int column) {
        // There is no conversion here: a cell that is neither byte[] nor null makes the cast throw
        // ClassCastException.
        return (byte[]) valueAt(column);
    }

    /**
     * Only Long, Integer, Short and Byte report INTEGER and only Float and Double report FLOAT;
     * any other object, such as a Boolean or BigDecimal, reports STRING, which matches getString's
     * toString conversion.
     */
    @Override
    public int getType(int column) {
        Object value = valueAt(column);
        if (value == null) {
            return FIELD_TYPE_NULL;
        } else if (value instanceof byte[]) {
            return FIELD_TYPE_BLOB;
        } else if (value instanceof Float || value instanceof Double) {
            return FIELD_TYPE_FLOAT;
        } else if (value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte) {
            return FIELD_TYPE_INTEGER;
        } else {
            return FIELD_TYPE_STRING;
        }
    }

    public Object getCell(int row, int column) {
        return rows.get(row)[column];
    }

    /**
     * Unlike getCell, an out-of-range row or column is caught, its stack trace is printed, and the
     * cell is reported as null (true).
     */
    public boolean isCellNull(int row, int column) {
        boolean ret = true;
        try {
            ret = rows.get(row)[column] == null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean isNull(int column) {
        Object value = valueAt(column);
        return value == null;
    }
    
    @Override
    public String toString() {
        // Each row prints as its cells followed by ", ", including after the last one, with null
        // cells shown as <null>; column names are not printed.
        StringBuilder buffer = new StringBuilder();
        buffer.append("[\n");
        
        for (Object[] row : rows) {
            buffer.append("{");
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.length; i++) {
                Object obj = row[i];
                line.append(obj != null ? obj.toString() : "<null>");
                line.append(", ");
            }
            buffer.append(line);
            buffer.append("},\n");
        }
        
        buffer.append("]");
        return buffer.toString();
    }
    
    /**
     * Takes the row out of fromPos and puts it at toPos by shifting the rows between them one
     * step, so moving 1 to 3 in [A,B,C,D] copies C to 1 and D to 2, then sets B at 3, giving
     * [A,C,D,B]; equal positions leave the list as it was, and mPos is not adjusted.
     */
    public void moveRow(int fromPos, int toPos) {
        Object[] fromRow = rows.get(fromPos);
        
        if (fromPos < toPos) { // 由上向下移动
            for (int i = fromPos; i < toPos; ++i) {
                rows.set(i, rows.get(i + 1));
            }
        } else { // 由下向上移动
            for (int i = fromPos; i > toPos; --i) {
                rows.set(i, rows.get(i - 1));
            }
        }

        rows.set(toPos, fromRow);
    }

}
