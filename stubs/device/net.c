/*
 * Stand-in for the board's firmware: the network settings and tables that
 * TININet and DHCPClient use. General options and the interface table are
 * kept in memory in the layouts TININet reads (options by number, 86-byte
 * interface records at the INTERFACE_*_OFFS offsets), with a commit state,
 * an ARP cache, MII registers and the DHCP client's state. The connection
 * table is read from the host's /proc/net/tcp and tcp6.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "device.h"

#define NET(name) Java_com_fenlavan_tininet_TININet_##name
#define DHCP(name) Java_com_fenlavan_tininet_dhcp_DHCPClient_##name

static pthread_mutex_t net_lock = PTHREAD_MUTEX_INITIALIZER;

/* General options, by the numbers TININet gives them: size in bytes, and
 * whether the value is an address (a 4-byte array is the last 4 bytes of
 * a 16-byte one). */
static const struct { int size, addr; } gopt[] = {
    {6, 0},   /* 0 Ethernet address */
    {16, 1},  /* 1 primary DNS */
    {16, 1},  /* 2 secondary DNS */
    {16, 1},  /* 3 DHCP server */
    {16, 1},  /* 4 proxy server */
    {46, 0},  /* 5 mail host: length byte and text */
    {4, 0},   /* 6 DNS timeout, big-endian int */
    {4, 0},   /* 7 proxy port */
    {46, 0},  /* 8 host name */
    {46, 0},  /* 9 domain name */
    {4, 0},   /* 10 address family */
    {1, 0},   /* 11 TCP timeout factor */
    {1, 0},   /* 12 disable flags */
};
#define NGOPT ((int)(sizeof gopt / sizeof gopt[0]))
static unsigned char gval[NGOPT][46];

/* Interface records, INTERFACE_DATA_LENGTH bytes each. */
#define IF_LEN 86
#define IF_MAX 4
#define IF_FLAGS 0
#define IF_TYPE 1
#define IF_IP4 2
#define IF_MASK 18
#define IF_PRE4 22
#define IF_GW 23
#define IF_IP6 39
#define IF_PRE6 55
#define IF_NAMELEN 56
#define IF_NAME 57
#define IF_NAMEMAX 25
#define IF_MSS 83
#define IF_RETRY 85
#define IF_IPV4 0x02
#define IF_DEFAULT 0x04
static unsigned char ifs[IF_MAX][IF_LEN];

/* Per-interface options by number: offset in the record, size, address. */
static const struct { int off, size, addr; } iopt[] = {
    {IF_GW, 16, 1}, {IF_IP4, 16, 1}, {IF_MASK, 4, 1}, {IF_PRE4, 1, 0},
    {IF_IP6, 16, 1}, {IF_PRE6, 1, 0}, {IF_MSS, 2, 0}, {IF_FLAGS, 1, 0},
};
#define NIOPT ((int)(sizeof iopt / sizeof iopt[0]))

static int commit_state = 0xFF;      /* 0xFF uncommitted, 0x55 committed, 0 restore disabled */

#define ARP_LEN 12
#define ARP_MAX 32
static unsigned char arp[ARP_MAX][ARP_LEN];
static int narp;

static int multicast, igmp_type = 22;
static unsigned short mii[32][32];
static int dhcp_my_ip, dhcp_running;

static void init_once(void)
{
    static int done;
    if (done)
        return;
    done = 1;
    /* a locally administered Ethernet address of this stand-in */
    pid_t p = getpid();
    unsigned char mac[6] = {0x02, 0x00, (unsigned char)(p >> 24), (unsigned char)(p >> 16),
                            (unsigned char)(p >> 8), (unsigned char)p};
    memcpy(gval[0], mac, 6);
    gval[11][0] = 1;
    unsigned char *e = ifs[0];
    e[IF_FLAGS] = IF_IPV4 | IF_DEFAULT;
    e[IF_TYPE] = 1;                   /* Ethernet */
    e[IF_NAMELEN] = 4;
    memcpy(e + IF_NAME, "eth0", 4);
    e[IF_MSS] = 1460 >> 8;
    e[IF_MSS + 1] = 1460 & 0xFF;
    e[IF_RETRY] = 128;
}

static void net_enter(void)
{
    pthread_mutex_lock(&net_lock);
    init_once();
}

static void net_leave(void) { pthread_mutex_unlock(&net_lock); }

static void changed(void)
{
    if (commit_state == 0x55)
        commit_state = 0xFF;
}

/* Copies between a stored value of size bytes and a Java array. An address
 * is aligned at the end (IPv4 in the last 4 bytes of 16), anything else at
 * the start. Returns -1 after throwing. */
static int copy_value(JNIEnv *env, jbyteArray arr, unsigned char *store, int size, int addr, int write)
{
    if (!arr) {
        throw_new(env, "java/lang/NullPointerException", NULL);
        return -1;
    }
    int n = (*env)->GetArrayLength(env, arr);
    int k = n < size ? n : size;
    int soff = addr ? size - k : 0, aoff = addr ? n - k : 0;
    if (write) {
        memset(store, 0, size);
        (*env)->GetByteArrayRegion(env, arr, aoff, k, (jbyte *)store + soff);
    } else {
        jbyte zero[16] = {0};
        if (aoff > 0)
            (*env)->SetByteArrayRegion(env, arr, 0, aoff > 16 ? 16 : aoff, zero);
        (*env)->SetByteArrayRegion(env, arr, aoff, k, (jbyte *)store + soff);
    }
    return 0;
}

JNIEXPORT void JNICALL NET(getSetGeneralNetworkOptionNative)(JNIEnv *env, jclass c, jbyteArray b, jint which, jboolean write)
{
    if (which < 0 || which >= NGOPT) {
        throw_new(env, "java/io/IOException", "No such network option");
        return;
    }
    net_enter();
    if (copy_value(env, b, gval[which], gopt[which].size, gopt[which].addr, write) == 0 && write)
        changed();
    net_leave();
}

/* The record of the named interface, or of the default one for NULL. */
static unsigned char *find_iface(JNIEnv *env, jbyteArray name)
{
    char nm[IF_NAMEMAX + 1];
    int n = 0;
    if (name) {
        n = (*env)->GetArrayLength(env, name);
        if (n > IF_NAMEMAX)
            return NULL;
        (*env)->GetByteArrayRegion(env, name, 0, n, (jbyte *)nm);
    }
    for (int i = 0; i < IF_MAX; i++) {
        unsigned char *e = ifs[i];
        if (e[IF_NAMELEN] == 0)
            continue;
        if (name ? (e[IF_NAMELEN] == n && memcmp(e + IF_NAME, nm, n) == 0) : (e[IF_FLAGS] & IF_DEFAULT))
            return e;
    }
    return NULL;
}

JNIEXPORT void JNICALL NET(getSetNetworkOptionNative)(JNIEnv *env, jclass c, jbyteArray iface, jbyteArray b, jint which, jboolean write)
{
    if (which < 0 || which >= NIOPT) {
        throw_new(env, "java/io/IOException", "No such interface option");
        return;
    }
    net_enter();
    unsigned char *e = find_iface(env, iface);
    if (!e)
        throw_new(env, "java/io/IOException", "No such interface");
    else if (copy_value(env, b, e + iopt[which].off, iopt[which].size, iopt[which].addr, write) == 0 && write)
        changed();
    net_leave();
}

JNIEXPORT void JNICALL NET(addInterfaceNative)(JNIEnv *env, jclass c, jbyteArray name, jbyteArray ip, jbyteArray gw,
                                               jbyteArray mask, jbyte pre, jbyte prePPP, jint type, jint mtu, jint retry)
{
    if (!name || !ip || !gw || !mask) {
        throw_new(env, "java/lang/NullPointerException", NULL);
        return;
    }
    int n = (*env)->GetArrayLength(env, name);
    if (n < 1 || n > IF_NAMEMAX) {
        throw_new(env, "java/lang/IllegalArgumentException", "Invalid interface name");
        return;
    }
    net_enter();
    unsigned char *e = find_iface(env, name);
    for (int i = 0; !e && i < IF_MAX; i++)
        if (ifs[i][IF_NAMELEN] == 0)
            e = ifs[i];
    if (!e) {
        net_leave();
        throw_new(env, "java/lang/IllegalStateException", "Interface table full");
        return;
    }
    int flags = IF_IPV4 | (e[IF_FLAGS] & IF_DEFAULT);
    memset(e, 0, IF_LEN);
    e[IF_FLAGS] = flags;
    e[IF_TYPE] = type;
    copy_value(env, ip, e + IF_IP4, 16, 1, 1);
    copy_value(env, mask, e + IF_MASK, 4, 1, 1);
    e[IF_PRE4] = pre;
    copy_value(env, gw, e + IF_GW, 16, 1, 1);
    e[IF_PRE6] = prePPP;
    e[IF_NAMELEN] = n;
    (*env)->GetByteArrayRegion(env, name, 0, n, (jbyte *)e + IF_NAME);
    e[IF_MSS] = mtu >> 8;
    e[IF_MSS + 1] = mtu;
    e[IF_RETRY] = retry;
    changed();
    net_leave();
}

JNIEXPORT void JNICALL NET(removeInterfaceEntry)(JNIEnv *env, jclass c, jbyteArray name)
{
    if (!name) {
        throw_new(env, "java/lang/NullPointerException", NULL);
        return;
    }
    net_enter();
    unsigned char *e = find_iface(env, name);
    if (e) {
        memset(e, 0, IF_LEN);
        changed();
    }
    net_leave();
}

JNIEXPORT jboolean JNICALL NET(setDefaultInterface)(JNIEnv *env, jclass c, jbyteArray name)
{
    if (!name) {
        throw_new(env, "java/lang/NullPointerException", NULL);
        return JNI_FALSE;
    }
    net_enter();
    unsigned char *e = find_iface(env, name);
    if (e) {
        for (int i = 0; i < IF_MAX; i++)
            ifs[i][IF_FLAGS] &= ~IF_DEFAULT;
        e[IF_FLAGS] |= IF_DEFAULT;
        changed();
    }
    net_leave();
    return e != NULL;
}

JNIEXPORT jboolean JNICALL NET(getInterfaceInfo)(JNIEnv *env, jclass c, jint index, jbyteArray buf)
{
    jboolean found = JNI_FALSE;
    net_enter();
    if (index >= 0 && index < IF_MAX && ifs[index][IF_NAMELEN] != 0)
        found = copy_value(env, buf, ifs[index], IF_LEN, 0, 0) == 0;
    net_leave();
    return found;
}

JNIEXPORT jint JNICALL NET(commitNetState)(JNIEnv *env, jclass c, jint arg)
{
    int r = 0;
    net_enter();
    if (arg == 0x00)
        commit_state = 0x00;
    else if (arg != 0x55)
        r = 3;                        /* bad flag */
    else if (commit_state == 0x00)
        r = 1;                        /* restore disabled */
    else if (commit_state == 0x55)
        r = 2;                        /* already committed */
    else
        commit_state = 0x55;
    net_leave();
    return r;
}

JNIEXPORT jint JNICALL NET(getNetCommitState)(JNIEnv *env, jclass c)
{
    net_enter();
    int s = commit_state;
    net_leave();
    return s;
}

JNIEXPORT jint JNICALL NET(getEthernetStatus)(JNIEnv *env, jclass c)
{
    return 0x01;                      /* the link (the host's) is up */
}

/* Adds or updates the ARP entry of a 4-byte IPv4 address. */
static void arp_put(const unsigned char *ip4, const unsigned char *mac)
{
    int i;
    for (i = 0; i < narp; i++)
        if (memcmp(arp[i] + 8, ip4, 4) == 0)
            break;
    if (i == narp) {
        if (narp == ARP_MAX)
            return;
        narp++;
    } else if (!mac)
        return;                       /* already known or asked for */
    arp[i][0] = mac ? 1 : 0;          /* flags: 1 resolved, 0 pending */
    arp[i][1] = 20;                   /* time to live, minutes */
    memset(arp[i] + 2, 0, 6);
    if (mac)
        memcpy(arp[i] + 2, mac, 6);
    memcpy(arp[i] + 8, ip4, 4);
}

static void announce(void)
{
    unsigned char *e = find_iface(NULL, NULL);
    if (e)
        arp_put(e + IF_IP4 + 12, gval[0]);
}

JNIEXPORT void JNICALL NET(ARPAnnounce)(JNIEnv *env, jclass c)
{
    net_enter();
    announce();
    net_leave();
}

JNIEXPORT void JNICALL NET(netBoot)(JNIEnv *env, jclass c)
{
    net_enter();
    announce();
    net_leave();
}

JNIEXPORT void JNICALL NET(ARPRequest)(JNIEnv *env, jclass c, jbyteArray ip)
{
    unsigned char a[16];
    net_enter();
    if (copy_value(env, ip, a, 16, 1, 1) == 0) {
        /* only the board's own addresses answer: there is no wire */
        const unsigned char *mac = NULL;
        for (int i = 0; i < IF_MAX; i++)
            if (ifs[i][IF_NAMELEN] && memcmp(ifs[i] + IF_IP4 + 12, a + 12, 4) == 0)
                mac = gval[0];
        arp_put(a + 12, mac);
    }
    net_leave();
}

JNIEXPORT jint JNICALL NET(getARPCacheSizeNative)(JNIEnv *env, jclass c)
{
    net_enter();
    int n = narp * ARP_LEN;
    net_leave();
    return n;
}

JNIEXPORT void JNICALL NET(getARPCacheTableNative)(JNIEnv *env, jclass c, jbyteArray arr)
{
    net_enter();
    copy_value(env, arr, arp[0], narp * ARP_LEN, 0, 0);
    net_leave();
}

JNIEXPORT void JNICALL NET(sendRARP)(JNIEnv *env, jclass c, jint type, jbyteArray eth)
{
    if (!eth)
        throw_new(env, "java/lang/NullPointerException", NULL);
    else                              /* no RARP server answers on the host */
        throw_new(env, "java/io/InterruptedIOException", "RARP request timed out");
}

/* Connection table from the host: per TCP connection 37 bytes, local
 * address (16) and port (2), remote address (16) and port (2), state (1). */
static int read_conns(const char *path, int v6, unsigned char *out, int max)
{
    FILE *f = fopen(path, "r");
    char line[512], la[33], ra[33];
    unsigned lp, rp, st;
    int n = 0;
    if (!f)
        return 0;
    if (!fgets(line, sizeof line, f))
        line[0] = 0;
    while (n < max && fgets(line, sizeof line, f)) {
        if (sscanf(line, " %*d: %32[0-9A-Fa-f]:%x %32[0-9A-Fa-f]:%x %x", la, &lp, ra, &rp, &st) != 5)
            continue;
        unsigned char *e = out + n++ * 37;
        memset(e, 0, 37);
        char *hex[2] = {la, ra};
        for (int h = 0; h < 2; h++) {
            int words = v6 ? 4 : 1;
            for (int w = 0; w < words; w++) {
                char wd[9];
                memcpy(wd, hex[h] + 8 * w, 8);
                wd[8] = 0;
                unsigned int x = (unsigned int)strtoul(wd, NULL, 16);
                memcpy(e + h * 18 + 16 - 4 * (words - w), &x, 4);   /* stored in network order */
            }
        }
        e[16] = lp >> 8; e[17] = lp;
        e[34] = rp >> 8; e[35] = rp;
        e[36] = st;
    }
    fclose(f);
    return n;
}

JNIEXPORT jbyteArray JNICALL NET(getConnectionTable)(JNIEnv *env, jclass c)
{
    static unsigned char tab[256 * 37];
    net_enter();
    int n = read_conns("/proc/net/tcp", 0, tab, 256);
    n += read_conns("/proc/net/tcp6", 1, tab + n * 37, 256 - n);
    jbyteArray r = (*env)->NewByteArray(env, n * 37);
    if (r)
        (*env)->SetByteArrayRegion(env, r, 0, n * 37, (jbyte *)tab);
    net_leave();
    return r;
}

JNIEXPORT void JNICALL NET(setMulticastEnable)(JNIEnv *env, jclass c, jboolean b)
{
    net_enter();
    multicast = b;
    net_leave();
}

JNIEXPORT jboolean JNICALL NET(isMulticastEnabled)(JNIEnv *env, jclass c)
{
    return multicast;
}

JNIEXPORT void JNICALL NET(setIGMPReportType)(JNIEnv *env, jclass c, jint type)
{
    if (type != 18 && type != 22)
        throw_new(env, "java/lang/IllegalArgumentException", "Invalid IGMP report type");
    else
        igmp_type = type;
}

static int mii_range(JNIEnv *env, jint phy, jint reg)
{
    if (phy < 0 || phy > 31 || reg < 0 || reg > 31) {
        throw_new(env, "java/lang/IllegalArgumentException", "PHY or register out of range");
        return 0;
    }
    return 1;
}

JNIEXPORT jint JNICALL NET(readMII)(JNIEnv *env, jclass c, jint phy, jint reg)
{
    if (!mii_range(env, phy, reg))
        return 0;
    net_enter();
    int v = mii[phy][reg];
    net_leave();
    return v;
}

JNIEXPORT void JNICALL NET(writeMII)(JNIEnv *env, jclass c, jint phy, jint reg, jint data)
{
    if (!mii_range(env, phy, reg))
        return;
    net_enter();
    mii[phy][reg] = data;
    net_leave();
}

JNIEXPORT jint JNICALL NET(getDHCPmyIP)(JNIEnv *env, jclass c)
{
    return dhcp_my_ip;
}

JNIEXPORT void JNICALL NET(setDHCPmyIP)(JNIEnv *env, jclass c, jint ip)
{
    dhcp_my_ip = ip;
}

JNIEXPORT jboolean JNICALL DHCP(isDHCPRunning)(JNIEnv *env, jclass c)
{
    return dhcp_running;
}

JNIEXPORT void JNICALL DHCP(setDHCPRunning)(JNIEnv *env, jclass c, jboolean b)
{
    dhcp_running = b;
}
