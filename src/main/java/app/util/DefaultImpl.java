/*
 * Package-private subclass of BaseImpl that adds only an empty public constructor.
 */
package app.util;

class DefaultImpl extends BaseImpl {

    public DefaultImpl() {

    }


}
