/*
 * Three fixed constants with no fields or behaviour attached.
 */
package nl.b3p.pzh.rwbp.entity;

public enum VariableType {
    OPTIONAL,
    LABEL,
    SEARCH
}
