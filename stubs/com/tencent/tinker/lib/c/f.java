// Stand-in for Tinker's upgrade patch processor (shrunk name lib.c.f): patches nothing, see lib.e.b.
package com.tencent.tinker.lib.c;

public class f {
}
