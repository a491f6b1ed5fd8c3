/*
 * Holds no fields or methods, so it carries no filter criteria.
 */
package nl.solleria.jimbo.action;

public class ActionCategoryFilter {
}
