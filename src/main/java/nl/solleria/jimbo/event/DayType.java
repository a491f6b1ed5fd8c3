package nl.solleria.jimbo.event;

/**
 * The period of an events filter.
 */
public enum DayType {
    TODAY, TOMORROW, ALL
}
