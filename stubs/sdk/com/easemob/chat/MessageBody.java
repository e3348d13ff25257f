// Stand-in for Easemob IM 2.x (com.easemob.chat): base of message bodies.
package com.easemob.chat;

public abstract class MessageBody {
}
