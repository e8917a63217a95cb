/*
 * An IfAction under its own class, so the parser can tell elseif entries from their if.
 */
package com.cydara.cueme.im.scxml;

public class ElseIfAction extends IfAction {

}
