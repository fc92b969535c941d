# Turns an AAR's R.txt ("int id name 0x7f..." lines) into the library's R class, which the AAR does not ship.
BEGIN { print "package androidx.constraintlayout.widget;\npublic final class R {" }
{
    c = $2
    if (!(c in seen)) { seen[c] = 1; order[++n] = c }
    v = $4
    for (i = 5; i <= NF; i++) v = v " " $i
    body[c] = body[c] "public static final " $1 " " $3 " = " v ";\n"
}
END {
    for (i = 1; i <= n; i++) print "public static final class " order[i] " {\n" body[order[i]] "}"
    print "}"
}
