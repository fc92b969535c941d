/*
 * Abstract subclass of BaseOp that declares no members of its own.
 */
package app.layout;

public abstract class BaseAction extends BaseOp {
}
