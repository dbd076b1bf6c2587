/*
 * Maps annotated entity classes to SQL through reflection and runs that SQL with Spring's
 * JdbcTemplate. The table name comes from @Table, and the columns come from every @Column field on
 * the class and its superclasses. The key is the first of those fields that also carries @IsKey.
 * insert, delete and get build their SQL from these helpers, while findBySql2Entity fills entities
 * from any query by matching result column names to @Column names, ignoring case.
 */
package com.bellerex.mybatis.ty.service;

import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsKey;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;

import java.lang.reflect.Field;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.ReflectionUtils;

/**
 * 基于 JDBC 的数据访问对象，表名、列名和主键取自实体的 @Table、@Column 和 @IsKey
 */
@Repository
public class BaseDao {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * 插入实体，主键为空时先赋予 32 位 UUID
     */
    public void insert(Object entity) {
        // The key must also be a @Column field; keyField throws IllegalArgumentException when no
        // such field has @IsKey.
        Field key = keyField(entity.getClass());
        if (read(key, entity) == null) {
            // A random UUID string has 36 characters, and removing its 4 dashes leaves 32, which
            // fits the length-32 id columns. The key is written back into the entity, so callers
            // can read it after insert.
            ReflectionUtils.setField(key, entity, UUID.randomUUID().toString().replace("-", ""));
        }
        List<Field> fields = columnFields(entity.getClass());
        String columns = fields.stream().map(BaseDao::column).collect(Collectors.joining(","));
        // Column names and placeholders are both built from the same list, so the nth value lines
        // up with the nth column. For AttachRow this gives five columns and "?,?,?,?,?".
        String marks = fields.stream().map(f -> "?").collect(Collectors.joining(","));
        jdbcTemplate.update("insert into " + table(entity.getClass()) + " (" + columns + ") values (" + marks + ")",
                fields.stream().map(f -> read(f, entity)).toArray());
    }

    /**
     * 按主键删除实体
     */
    public void delete(Object entity) {
        Field key = keyField(entity.getClass());
        // A null key is bound as SQL NULL, and "=NULL" matches no row, so nothing is deleted.
        jdbcTemplate.update("delete from " + table(entity.getClass()) + " where " + column(key) + "=?", read(key, entity));
    }

    /**
     * 按主键取得实体，不存在时返回 null
     */
    public <E> E get(Class<E> type, Object id) {
        List<E> list = findBySql2Entity(type, "select * from " + table(type) + " where " + column(keyField(type)) + "=?", new Object[]{id});
        // When the query returns several rows, only the first is used.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 执行查询，结果列按 @Column 名称（不区分大小写）填入实体
     */
    public <E> List<E> findBySql2Entity(Class<E> type, String sql, Object[] params) {
        // Collectors.toMap throws IllegalStateException when two fields share a column name after
        // lowercasing.
        Map<String, Field> byColumn = columnFields(type).stream()
                .collect(Collectors.toMap(f -> column(f).toLowerCase(), f -> f));
        RowMapper<E> mapper = (rs, rowNum) -> {
            E entity = BeanUtils.instantiateClass(type);
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // lookupColumnName prefers the column label, so an alias such as "x as id" fills
                // the id field. Result columns with no matching field are skipped, and fields with
                // no matching column keep their default values.
                Field field = byColumn.get(JdbcUtils.lookupColumnName(meta, i).toLowerCase());
                if (field != null) {
                    // The value is read converted to the field's declared type, for example byte[]
                    // for a blob column.
                    ReflectionUtils.setField(field, entity, JdbcUtils.getResultSetValue(rs, i, field.getType()));
                }
            }
            return entity;
        };
        return jdbcTemplate.query(sql, mapper, params);
    }

    /**
     * 执行无返回结果的 SQL
     */
    public void execNoResultSql(String sql, Object[] params) {
        jdbcTemplate.update(sql, params);
    }

    private static String table(Class<?> type) {
        // Throws NullPointerException when the class has no @Table annotation.
        return type.getAnnotation(Table.class).value();
    }

    private static String column(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        ReflectionUtils.doWithFields(type, f -> {
            // Opens private fields so the reflective reads and writes in this class can reach
            // them.
            ReflectionUtils.makeAccessible(f);
            fields.add(f);
        }, f -> f.isAnnotationPresent(Column.class));
        return fields;
    }

    private static Field keyField(Class<?> type) {
        return columnFields(type).stream().filter(f -> f.isAnnotationPresent(IsKey.class)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(type.getName() + " 没有 @IsKey 字段"));
    }

    private static Object read(Field field, Object entity) {
        return ReflectionUtils.getField(field, entity);
    }
}
