/*
 * Stand-in for the native TDS library (libTDS.so), which can't be had here.
 * A small working replacement, written from its callers (TDJVS, JVIo, JavaIo) and
 * the contract in TDS-API.md: HSMS links over TCP as the param file sets them, the
 * SECS-II codec with SML text, master data messages from a template file, and the
 * UDrv entries on the same links. It doesn't run the T1-T8 timers or retries.
 */
#include <arpa/inet.h>
#include <ctype.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define E_NOTCONNECT 999
#define E_DESELECT   998
#define E_REJECT     997
#define E_SELECT     992
#define E_CONNECT    991
#define E_NODATA     951
#define E_MDNODEF    930
#define E_MDNOREPLY  931

#define NLINK 16
#define NMSSG 64
#define NMD   8
#define SZNAME 64

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* every entry point runs under the one mutex */
#define ENTRY(decl, call) \
  decl { int r; pthread_mutex_lock(&mu); r = call; pthread_mutex_unlock(&mu); return r; }

static void put32(unsigned char *p, unsigned int v) {
  p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static unsigned int get32(const unsigned char *p) {
  return (unsigned int)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static void text(char *out, int max, const char *s) {
  if (out && max > 0) snprintf(out, max, "%s", s);
}

/* ---- Comm: HSMS over TCP ---- */

typedef struct {
  int used, equip, passive, lsock, sock, status, port, msgsize;
  unsigned int sysno;
  char ip[64], sml[256];
} Link;

static Link links[NLINK + 1];

static Link *getlink(int fd) {
  return (fd >= 1 && fd <= NLINK && links[fd].used) ? &links[fd] : NULL;
}

static char *trim(char *s) {
  char *e;
  while (isspace((unsigned char)*s)) s++;
  for (e = s + strlen(s); e > s && isspace((unsigned char)e[-1]); ) *--e = 0;
  return s;
}

static int readparam(const char *file, const char *sect, Link *l) {
  FILE *f = fopen(file, "r");
  char line[512], *p, *v;
  int in = 0, found = 0;

  if (!f) return -ENODEV;
  while (fgets(line, sizeof line, f)) {
    p = trim(line);
    if (*p == '[') {
      if ((v = strchr(p, ']'))) *v = 0;
      found |= in = strcmp(p + 1, sect) == 0;
      continue;
    }
    if (!in || !(v = strchr(p, '='))) continue;
    *v++ = 0;
    p = trim(p);
    v = trim(v);
    if (!strcmp(p, "ROLE")) l->equip = !strcmp(v, "EQUIP");
    else if (!strcmp(p, "CONNECT")) l->passive = !strcmp(v, "PASSIVE");
    else if (!strcmp(p, "IP")) snprintf(l->ip, sizeof l->ip, "%s", v);
    else if (!strcmp(p, "PORT")) l->port = atoi(v);
    else if (!strcmp(p, "SML")) snprintf(l->sml, sizeof l->sml, "%s", v);
  }
  fclose(f);
  return found ? 0 : -ENODEV;
}

static int addr(Link *l, struct sockaddr_in *a) {
  memset(a, 0, sizeof *a);
  a->sin_family = AF_INET;
  a->sin_port = htons(l->port);
  return inet_pton(AF_INET, l->ip, &a->sin_addr) == 1 ? 0 : -ENODEV;
}

static int comm_open(const char *file, const char *sect, int msgsize) {
  struct sockaddr_in a;
  int fd, r, one = 1;
  Link *l;

  for (fd = 1; fd <= NLINK && links[fd].used; fd++);
  if (fd > NLINK) return -EBUSY;
  l = &links[fd];
  memset(l, 0, sizeof *l);
  l->lsock = l->sock = -1;
  l->msgsize = msgsize;
  if ((r = readparam(file, sect, l)) < 0 || (r = addr(l, &a)) < 0) return r;
  if (l->passive) {
    if ((l->lsock = socket(AF_INET, SOCK_STREAM, 0)) < 0) return -EBUSY;
    setsockopt(l->lsock, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(l->lsock, (struct sockaddr *)&a, sizeof a) < 0 || listen(l->lsock, 1) < 0) {
      close(l->lsock);
      return -EBUSY;
    }
  }
  l->used = 1;
  return fd;
}

static void drop(Link *l) {
  if (l->sock >= 0) close(l->sock);
  l->sock = -1;
  l->status = 0;
}

static int readable(int s) {
  struct pollfd p = { s, POLLIN, 0 };
  return poll(&p, 1, 0) > 0;
}

static int recvall(int s, unsigned char *b, int n) {
  int k;

  while (n > 0) {
    if ((k = recv(s, b, n, 0)) <= 0) {
      if (k < 0 && errno == EINTR) continue;
      return -1;
    }
    b += k;
    n -= k;
  }
  return 0;
}

/* sends one HSMS message: length, 10-byte header h, body */
static int hsms_send(Link *l, const unsigned char *h, const unsigned char *d, int n) {
  unsigned char *b = malloc(14 + n), *p;
  int k, left = 14 + n;

  if (!b) return -ENOMEM;
  put32(b, 10 + n);
  memcpy(b + 4, h, 10);
  if (n > 0) memcpy(b + 14, d, n);
  for (p = b; left > 0; p += k, left -= k) {
    if ((k = send(l->sock, p, left, MSG_NOSIGNAL)) <= 0) {
      if (k < 0 && errno == EINTR) { k = 0; continue; }
      break;
    }
  }
  free(b);
  if (left > 0) {
    drop(l);
    return -E_NOTCONNECT;
  }
  return 0;
}

static int control(Link *l, int stype, unsigned int sys, int b2, int b3) {
  unsigned char h[10] = { 0xFF, 0xFF, b2, b3, 0, stype };

  put32(h + 6, sys);
  return hsms_send(l, h, NULL, 0);
}

static int comm_selstat(int fd, int status) {
  Link *l = getlink(fd);
  int r;

  if (!l) return -EBADF;
  if (l->sock < 0) return -E_NOTCONNECT;
  if (status == 2) return control(l, 1, ++l->sysno, 0, 0);
  if (status == 1) return control(l, 3, ++l->sysno, 0, 0);
  r = control(l, 9, ++l->sysno, 0, 0);
  drop(l);
  return r;
}

static int comm_send(int fd, int flags, int dev, int sf, int xid,
                     const unsigned char *d, int len, unsigned char *head) {
  Link *l = getlink(fd);
  struct sockaddr_in a;
  unsigned char h[10];
  unsigned int sys;
  int r;

  if (!l) return -EBADF;
  if (flags == 0x0100) {
    if (l->sock >= 0) return 0;
    if (l->passive) return -E_NOTCONNECT;
    addr(l, &a);
    if ((l->sock = socket(AF_INET, SOCK_STREAM, 0)) < 0) return -E_NOTCONNECT;
    if (connect(l->sock, (struct sockaddr *)&a, sizeof a) < 0) {
      drop(l);
      return -E_NOTCONNECT;
    }
    l->status = 1;
    return 0;
  }
  if (flags == 0x0200) return comm_selstat(fd, 2);
  if (flags == 0x0900) return comm_selstat(fd, 0);
  if (l->sock < 0) return -E_NOTCONNECT;
  if (l->msgsize > 0 && len > l->msgsize) return -E2BIG;
  sys = xid ? (unsigned int)xid : ++l->sysno;
  h[0] = ((dev >> 8) & 0x7F) | (l->equip ? 0x80 : 0);
  h[1] = dev;
  h[2] = sf >> 8;
  h[3] = sf;
  h[4] = h[5] = 0;
  put32(h + 6, sys);
  if ((r = hsms_send(l, h, d, len)) < 0) return r;
  if (head) memcpy(head, h, 10);
  return sys;
}

static int comm_recv(int fd, int *dev, int *sf, int *xid, unsigned char *buf, int size,
                     unsigned char *head) {
  Link *l = getlink(fd);
  unsigned char h[10], n4[4], junk[512];
  unsigned int len, sys;
  int k;

  if (!l) return -EBADF;
  if (l->sock < 0) {
    if (!l->passive || !readable(l->lsock)) return -E_NODATA;
    if ((l->sock = accept(l->lsock, NULL, NULL)) < 0) {
      l->sock = -1;
      return -E_NODATA;
    }
    l->status = 1;
    return -E_CONNECT;
  }
  if (!readable(l->sock)) return -E_NODATA;
  if (recvall(l->sock, n4, 4) < 0 || (len = get32(n4)) < 10 || recvall(l->sock, h, 10) < 0) {
    drop(l);
    return -E_NOTCONNECT;
  }
  len -= 10;
  sys = get32(h + 6);
  switch (h[5]) {
  case 0:
    break;
  case 1:
    control(l, 2, sys, 0, 0);
    /* fall through */
  case 2:
    l->status = 2;
    return -E_SELECT;
  case 3:
    control(l, 4, sys, 0, 0);
    /* fall through */
  case 4:
    l->status = 1;
    return -E_DESELECT;
  case 5:
    control(l, 6, sys, 0, 0);
    return -E_NODATA;
  case 7:
    *xid = sys;
    return -E_REJECT;
  case 9:
    drop(l);
    return -E_NOTCONNECT;
  default:
    return -E_NODATA;
  }
  *dev = h[0] << 8 | h[1];
  *sf = h[2] << 8 | h[3];
  *xid = sys;
  if (head) memcpy(head, h, 10);
  if (len > (unsigned int)size) {
    for (; len > 0; len -= k) {
      k = len < sizeof junk ? len : sizeof junk;
      if (recvall(l->sock, junk, k) < 0) {
        drop(l);
        return -E_NOTCONNECT;
      }
    }
    return -E2BIG;
  }
  if (recvall(l->sock, buf, len) < 0) {
    drop(l);
    return -E_NOTCONNECT;
  }
  return len;
}

static int comm_senderror(int fd, const unsigned char *mhead, int code) {
  Link *l = getlink(fd);

  if (!l) return -EBADF;
  if (l->sock < 0) return -E_NOTCONNECT;
  return control(l, 7, get32(mhead + 6), mhead[5], code);
}

static int comm_comment(int fd, const char *s) {
  if (!getlink(fd)) return -EBADF;
  fprintf(stderr, "%d: %s\n", fd, s);
  return 0;
}

static int comm_status(int fd) {
  Link *l = getlink(fd);

  return l ? l->status : -EBADF;
}

static int comm_close(int fd) {
  Link *l = getlink(fd);

  if (!l) return -EBADF;
  drop(l);
  if (l->lsock >= 0) close(l->lsock);
  l->used = 0;
  return 0;
}

ENTRY(int _TDSCommOpenC(int mode, const char *file, const char *sect, int maxtime, int maxretries,
                        int intertime, int msgsize, int msgamount, int mode2),
      comm_open(file, sect, msgsize))
ENTRY(int _TDSCommOpen0C(int mode, const char *file, const char *sect), comm_open(file, sect, 0))
ENTRY(int _TDSCommCloseC(int fd, int flags), comm_close(fd))
ENTRY(int _TDSCommRecvC(int fd, int flags, int *dev, int *sf, int *xid, unsigned char *buf,
                        int size, unsigned char *head),
      comm_recv(fd, dev, sf, xid, buf, size, head))
ENTRY(int _TDSCommSendC(int fd, int flags, int dev, int sf, int xid, const unsigned char *d,
                        int len, unsigned char *head),
      comm_send(fd, flags, dev, sf, xid, d, len, head))
ENTRY(int _TDSCommSendErrorC(int fd, int flags, int dev, int sf, const unsigned char *mhead,
                             int len, int code),
      comm_senderror(fd, mhead, code))
ENTRY(int _TDSCommSendCommentC(int fd, int flags, const char *s, char *comment, int len),
      comm_comment(fd, s))
ENTRY(int _TDSCommStatusC(int fd, int flags), comm_status(fd))
ENTRY(int _TDSCommSelectStatusC(int fd, int flags, int status), comm_selstat(fd, status))

ENTRY(int _TDSUDrvOpenC(int mode, const char *file, const char *sect, int timeout),
      comm_open(file, sect, 0))
/* the other UDrv entries are the Comm entries of the same names */
#define UDRV(name) extern __typeof__(_TDSComm##name) _TDSUDrv##name __attribute__((alias("_TDSComm" #name)));
UDRV(CloseC)
UDRV(RecvC)
UDRV(SendC)
UDRV(SendErrorC)
UDRV(SendCommentC)
UDRV(StatusC)
UDRV(SelectStatusC)

/* ---- Mssg: SECS-II items ---- */

static const struct { int type, width; const char *name; } types[] = {
  { 0, 0, "L" }, { 8, 1, "B" }, { 9, 1, "BOOLEAN" }, { 16, 1, "A" }, { 17, 1, "J" },
  { 18, 2, "C2" }, { 24, 8, "I8" }, { 25, 1, "I1" }, { 26, 2, "I2" }, { 28, 4, "I4" },
  { 32, 8, "F8" }, { 36, 4, "F4" }, { 40, 8, "U8" }, { 41, 1, "U1" }, { 42, 2, "U2" },
  { 44, 4, "U4" }
};
#define NTYPES (int)(sizeof types / sizeof types[0])

static int typeindex(int type) {
  int i;

  for (i = 0; i < NTYPES && types[i].type != type; i++);
  return i < NTYPES ? i : -1;
}

static int typecode(const char *name) {
  int i;

  for (i = 0; i < NTYPES && strcmp(types[i].name, name); i++);
  return i < NTYPES ? types[i].type : -1;
}

static int width(int type) {
  int i = typeindex(type);

  return i < 0 ? 0 : types[i].width;
}

static int istext(int type) {
  return type == 16 || type == 17;
}

/* copies nb bytes of w-byte elements between host order and big-endian; NULL src gives zeros */
static void swapcopy(unsigned char *dst, const unsigned char *src, int nb, int w) {
  const int one = 1;
  int i, le = *(const char *)&one;

  for (i = 0; i < nb; i++)
    dst[i] = !src ? 0 : (le && w > 1) ? src[i - i % w + w - 1 - i % w] : src[i];
}

typedef struct {
  int type, n, nb, off, depth;
  char name[SZNAME];
} Item;

typedef struct {
  int used, size, len, cap, cur, nitem;
  unsigned char *b;
  Item *it;
} Mssg;

static Mssg mssgs[NMSSG + 1];

static Mssg *getmssg(int mid) {
  return (mid >= 1 && mid <= NMSSG && mssgs[mid].used) ? &mssgs[mid] : NULL;
}

static void mssg_free(Mssg *m) {
  free(m->b);
  free(m->it);
  memset(m, 0, sizeof *m);
}

static int mssg_new(int size) {
  int mid;

  for (mid = 1; mid <= NMSSG && mssgs[mid].used; mid++);
  if (mid > NMSSG) return -EBUSY;
  mssgs[mid].used = 1;
  mssgs[mid].size = size;
  return mid;
}

static int grow(Mssg *m, int n) {
  unsigned char *b;

  if (m->len + n > m->cap) {
    if (!(b = realloc(m->b, (m->len + n) * 2 + 64))) return -ENOMEM;
    m->b = b;
    m->cap = (m->len + n) * 2 + 64;
  }
  return 0;
}

/* appends one item of n elements (a list of n), d in host order */
static int put_item(Mssg *m, int type, int n, const unsigned char *d) {
  int w = width(type), nb = type ? n * w : n, k = nb > 0xFFFF ? 3 : nb > 0xFF ? 2 : 1, i;

  if (typeindex(type) < 0 || n < 0) return -EINVAL;
  if (grow(m, 1 + k + (type ? nb : 0)) < 0) return -ENOMEM;
  m->b[m->len++] = type << 2 | k;
  for (i = k - 1; i >= 0; i--) m->b[m->len++] = nb >> (8 * i);
  if (type) {
    swapcopy(m->b + m->len, d, nb, w);
    m->len += nb;
  }
  return 0;
}

/* A and J: amount characters padded with blanks, or the whole string for amount 0 */
static unsigned char *padtext(int amount, const char *s, int *n) {
  int sl = !s ? 0 : amount ? (int)strnlen(s, amount) : (int)strlen(s), i;
  unsigned char *t;

  *n = amount ? amount : sl;
  if ((t = calloc(*n + 1, 1)))
    for (i = 0; s && i < *n; i++) t[i] = i < sl ? s[i] : ' ';
  return t;
}

static int put_text(Mssg *m, int type, int amount, const char *s) {
  int n, r;
  unsigned char *t = padtext(amount, s, &n);

  if (!t) return -ENOMEM;
  r = put_item(m, type, n, t);
  free(t);
  return r;
}

static int mssg_build(int mid, int type, int amount, const unsigned char *d) {
  Mssg *m = getmssg(mid);

  if (!m) return -EBADF;
  return istext(type) ? put_text(m, type, amount, (const char *)d) : put_item(m, type, amount, d);
}

static int mssg_end(int mid, unsigned char *buf) {
  Mssg *m = getmssg(mid);
  int r;

  if (!m) return -EBADF;
  r = m->len > m->size ? -E2BIG : m->len;
  if (r > 0 && buf) memcpy(buf, m->b, r);
  mssg_free(m);
  return r;
}

/* copies d and flattens it into items, checking that it is one well-formed SECS-II item */
static int parse(Mssg *m, const unsigned char *d, int len) {
  int left[64], sp = 0, pos = 0, i, k, nb, type, w;
  Item *it;

  if (len < 0) return -EINVAL;
  if (grow(m, len) < 0) return -ENOMEM;
  if (len > 0) memcpy(m->b, d, len);
  m->len = len;
  while (pos < len) {
    if (sp == 0 && m->nitem > 0) return -EINVAL;
    type = d[pos] >> 2;
    k = d[pos] & 3;
    if (k == 0 || pos + 1 + k > len || typeindex(type) < 0) return -EINVAL;
    for (nb = 0, i = 1; i <= k; i++) nb = nb << 8 | d[pos + i];
    pos += 1 + k;
    w = width(type);
    if (type && (nb % w || pos + nb > len)) return -EINVAL;
    if (!(m->nitem % 16)) {
      if (!(it = realloc(m->it, (m->nitem + 16) * sizeof *it))) return -ENOMEM;
      m->it = it;
    }
    it = &m->it[m->nitem++];
    memset(it, 0, sizeof *it);
    it->type = type;
    it->depth = sp;
    it->n = type ? nb / w : nb;
    it->nb = type ? nb : 0;
    it->off = pos;
    if (sp) left[sp - 1]--;
    if (type) pos += nb;
    else if (nb) {
      if (sp == 64) return -EINVAL;
      left[sp++] = nb;
    }
    while (sp && !left[sp - 1]) sp--;
  }
  return sp ? -EINVAL : 0;
}

static void app(char *out, int *n, int max, const char *fmt, ...) {
  va_list ap;

  if (*n >= max - 1) return;
  va_start(ap, fmt);
  *n += vsnprintf(out + *n, max - *n, fmt, ap);
  va_end(ap);
  if (*n > max - 1) *n = max - 1;
}

/* the item in SML: two blanks per depth, type, count, name, values; a list stays open */
static void sml(Mssg *m, Item *it, char *out, int max) {
  const unsigned char *p = m->b + it->off;
  int n = 0, i, j, w = width(it->type);
  unsigned long long v;
  union { uint32_t u; float f; } f4;
  union { uint64_t u; double f; } f8;

  if (!out || max <= 0) return;
  out[0] = 0;
  for (i = 0; i < it->depth; i++) app(out, &n, max, "  ");
  app(out, &n, max, "<%s [%d]", types[typeindex(it->type)].name, it->n);
  if (it->name[0]) app(out, &n, max, " %s", it->name);
  if (it->type == 0) return;
  if (istext(it->type)) {
    app(out, &n, max, " \"%.*s\">", it->nb, (const char *)p);
    return;
  }
  for (i = 0; i < it->n; i++, p += w) {
    for (v = 0, j = 0; j < w; j++) v = v << 8 | p[j];
    switch (it->type) {
    case 8: case 9: case 18:
      app(out, &n, max, " 0x%0*llX", w * 2, v);
      break;
    case 24: case 25: case 26: case 28:
      app(out, &n, max, " %lld", (long long)(v << (64 - 8 * w)) >> (64 - 8 * w));
      break;
    case 32:
      f8.u = v;
      app(out, &n, max, " %g", f8.f);
      break;
    case 36:
      f4.u = v;
      app(out, &n, max, " %g", f4.f);
      break;
    default:
      app(out, &n, max, " %llu", v);
    }
  }
  app(out, &n, max, ">");
}

/* reads the next item: its depth, or -1 after the last */
static int mssg_next(Mssg *m, int *type, int *size, int *amount, unsigned char *val, int max,
                     char *out, int omax) {
  Item *it;
  int w, nb;

  if (!m) return -EBADF;
  if (m->cur >= m->nitem) return -1;
  it = &m->it[m->cur++];
  w = width(it->type);
  if (type) *type = it->type;
  if (size) *size = w;
  if (amount) *amount = it->n;
  if (val && w) {
    nb = it->nb < max ? it->nb : max - max % w;
    swapcopy(val, m->b + it->off, nb, w);
  }
  sml(m, it, out, omax);
  return it->depth;
}

static int mssg_find(const unsigned char *d, int len, const unsigned char *head, char *name) {
  int mid = mssg_new(0), r;
  char s[SZNAME];

  if (mid < 0) return mid;
  if ((r = parse(&mssgs[mid], d, len)) < 0) {
    mssg_free(&mssgs[mid]);
    return r;
  }
  snprintf(s, sizeof s, "S%dF%d", head ? head[2] & 0x7F : 0, head ? head[3] : 0);
  text(name, SZNAME, s);
  return mid;
}

static int mssg_exit(int mid) {
  Mssg *m = getmssg(mid);

  if (!m) return -EBADF;
  mssg_free(m);
  return 0;
}

ENTRY(int _TDSMssgInitC(int flags, unsigned char *buf, int size, int fd), mssg_new(size))
ENTRY(int _TDSMssgEndC(int mid, int flags, unsigned char *buf), mssg_end(mid, buf))
ENTRY(int _TDSMssgBuildC(int mid, int flags, unsigned char *buf, int type, int amount,
                         const unsigned char *d),
      mssg_build(mid, type, amount, d))
ENTRY(int _TDSMssgBuildLC(int mid, int flags, unsigned char *buf, const unsigned char *s),
      mssg_build(mid, 16, 0, s))
ENTRY(int _TDSMssgFindC(int flags, const unsigned char *msg, int len, int fd,
                        const unsigned char *head, char *name),
      mssg_find(msg, len, head, name))
ENTRY(int _TDSMssgExitC(int mid, int flags, unsigned char *msg), mssg_exit(mid))
ENTRY(int _TDSMssgNextC(int mid, int flags, unsigned char *msg, int *type, int *size,
                        int *amount, unsigned char *val, int max),
      mssg_next(getmssg(mid), type, size, amount, val, max, NULL, 0))
ENTRY(int _TDSMssgNextLC(int mid, int flags, unsigned char *msg, int *type, int *amount,
                         char *out, int max),
      mssg_next(getmssg(mid), type, NULL, amount, NULL, 0, out, max))

/* ---- MD: master data messages from named templates ---- */

typedef struct Node {
  int type, counted, nkids, ndef;
  char name[SZNAME];
  unsigned char *def;
  struct Node **kids;
} Node;

typedef struct {
  char name[SZNAME], line[512];
  int s, f, who;
  Node *body;
} Def;

typedef struct {
  char key[SZNAME];
  int type, n;
  unsigned char *d;
} Val;

typedef struct {
  int n;
  Val *v;
} Vals;

typedef struct {
  int used, who, ndef, cur, size;
  Def *defs;
  Vals set, got;
  Mssg found;
} Md;

static Md mds[NMD + 1];

static Md *getmd(int md) {
  return (md >= 1 && md <= NMD && mds[md].used) ? &mds[md] : NULL;
}

static void node_free(Node *n) {
  int i;

  if (!n) return;
  for (i = 0; i < n->nkids; i++) node_free(n->kids[i]);
  free(n->kids);
  free(n->def);
  free(n);
}

static void vals_clear(Vals *s) {
  int i;

  for (i = 0; i < s->n; i++) free(s->v[i].d);
  free(s->v);
  s->n = 0;
  s->v = NULL;
}

static Val *vals_get(Vals *s, const char *key) {
  int i;

  for (i = 0; i < s->n; i++)
    if (!strcmp(s->v[i].key, key)) return &s->v[i];
  return NULL;
}

/* sets key to n elements of type, nb bytes in host order (NULL gives zeros) */
static int vals_set(Vals *s, const char *key, int type, int n, const unsigned char *d, int nb) {
  Val *v = vals_get(s, key);
  unsigned char *c = calloc(nb + 1, 1);

  if (!c) return -ENOMEM;
  if (d) memcpy(c, d, nb);
  if (!v) {
    if (!(v = realloc(s->v, (s->n + 1) * sizeof *v))) {
      free(c);
      return -ENOMEM;
    }
    s->v = v;
    v = &s->v[s->n++];
    snprintf(v->key, sizeof v->key, "%s", key);
  } else
    free(v->d);
  v->type = type;
  v->n = n;
  v->d = c;
  return 0;
}

static const char *skipsp(const char *p) {
  while (isspace((unsigned char)*p)) p++;
  return p;
}

static const char *word(const char *p, char *w) {
  int i = 0;

  while (*p && (isalnum((unsigned char)*p) || *p == '_') && i < SZNAME - 1) w[i++] = *p++;
  w[i] = 0;
  return p;
}

static int addkid(Node *n, Node *k) {
  Node **kids = realloc(n->kids, (n->nkids + 1) * sizeof *kids);

  if (!kids) return -1;
  n->kids = kids;
  n->kids[n->nkids++] = k;
  return 0;
}

/* appends one default element, written as a number, to n's defaults in host order */
static const char *adddef(Node *n, const char *p) {
  int w = width(n->type);
  unsigned char *d = w ? realloc(n->def, (n->ndef + 1) * w + 1) : NULL, *e;
  char *end;
  long long v;
  uint16_t u2;
  uint32_t u4;
  float f4;
  double f8;

  if (!d) return NULL;
  n->def = d;
  e = d + n->ndef * w;
  if (n->type == 32 || n->type == 36) {
    f8 = strtod(p, &end);
    f4 = f8;
    memcpy(e, w == 8 ? (void *)&f8 : (void *)&f4, w);
  } else {
    v = strtoll(p, &end, 0);
    u2 = v;
    u4 = v;
    if (w == 1) *e = v;
    else memcpy(e, w == 2 ? (void *)&u2 : w == 4 ? (void *)&u4 : (void *)&v, w);
  }
  n->ndef++;
  return end == p ? NULL : end;
}

/* one SML item with names: <TYPE [NAME] [defaults] [children]> */
static Node *pnode(const char **pp) {
  const char *p = skipsp(*pp), *q;
  char tok[SZNAME];
  Node *n, *k;

  if (*p != '<') return NULL;
  p = word(p + 1, tok);
  if (!(n = calloc(1, sizeof *n))) return NULL;
  n->type = typecode(tok);
  p = skipsp(p);
  if (n->type >= 0 && isalpha((unsigned char)*p)) {
    p = word(p, n->name);
    n->counted = n->type == 0;
  }
  while (n->type >= 0) {
    p = skipsp(p);
    if (*p == '>') {
      *pp = p + 1;
      if (!n->counted || n->nkids == 1) return n;
      break;
    }
    if (*p == '<' && n->type == 0) {
      if (!(k = pnode(&p))) break;
      if (addkid(n, k) < 0) {
        node_free(k);
        break;
      }
    } else if (*p == '"' && istext(n->type) && (q = strchr(p + 1, '"'))) {
      free(n->def);
      if (!(n->def = malloc(q - p))) break;
      memcpy(n->def, p + 1, q - p - 1);
      n->ndef = q - p - 1;
      p = q + 1;
    } else if (!*p || n->type == 0 || istext(n->type) || !(p = adddef(n, p)))
      break;
  }
  node_free(n);
  return NULL;
}

static Node *findnode(Node *n, const char *name) {
  Node *r = NULL;
  int i;

  if (!n || !strcmp(n->name, name)) return n;
  for (i = 0; i < n->nkids && !r; i++) r = findnode(n->kids[i], name);
  return r;
}

static void md_free(Md *m) {
  int i;

  for (i = 0; i < m->ndef; i++) node_free(m->defs[i].body);
  free(m->defs);
  vals_clear(&m->set);
  vals_clear(&m->got);
  mssg_free(&m->found);
  memset(m, 0, sizeof *m);
}

/* reads the template file: NAME S F W|- SENDER BODY, one a line, # starts a comment */
static int md_read(Md *m, FILE *f) {
  char line[512], w[4], who[4], *p;
  const char *b;
  Def d, *defs;
  int n, q;

  while (fgets(line, sizeof line, f)) {
    for (p = line, q = 0; *p && (q || *p != '#'); p++) q ^= *p == '"';
    *p = 0;
    p = trim(line);
    memset(&d, 0, sizeof d);
    n = strlen(p);
    if (sscanf(p, "%63s %d %d %3s %3s %n", d.name, &d.s, &d.f, w, who, &n) < 5) continue;
    snprintf(d.line, sizeof d.line, "%s", p);
    d.who = (strchr(who, 'H') ? 1 : 0) | (strchr(who, 'E') ? 2 : 0);
    b = skipsp(p + n);
    if (*b && (!(d.body = pnode(&b)) || *skipsp(b))) {
      node_free(d.body);
      continue;
    }
    if (!(defs = realloc(m->defs, (m->ndef + 1) * sizeof d))) return -ENOMEM;
    m->defs = defs;
    m->defs[m->ndef++] = d;
  }
  return 0;
}

static int md_initialize(int fd, const char *folder) {
  Link *l = getlink(fd);
  char path[600];
  FILE *f;
  int md, r;

  if (!l) return -EBADF;
  for (md = 1; md <= NMD && mds[md].used; md++);
  if (md > NMD) return -EBUSY;
  snprintf(path, sizeof path, "%s%s%s", folder, *folder ? "/" : "", l->sml);
  if (!(f = fopen(path, "r"))) return -ENODEV;
  mds[md].used = 1;
  mds[md].who = l->equip ? 2 : 1;
  mds[md].cur = -1;
  r = md_read(&mds[md], f);
  fclose(f);
  if (r < 0) md_free(&mds[md]);
  return r < 0 ? r : md;
}

/* encodes template n, taking each item's value from v, else its default */
static int encode(Mssg *o, Node *n, const char *sfx, Vals *v) {
  char key[SZNAME], s2[SZNAME];
  Val *x;
  int i, j, c, r = 0;

  snprintf(key, sizeof key, "%s%s", n->name, sfx);
  x = n->name[0] ? vals_get(v, key) : NULL;
  if (x && x->type != n->type) x = NULL;
  if (n->type) return put_item(o, n->type, x ? x->n : n->ndef, x ? x->d : n->def);
  if (!n->counted) {
    r = put_item(o, 0, n->nkids, NULL);
    for (i = 0; i < n->nkids && r >= 0; i++) r = encode(o, n->kids[i], sfx, v);
    return r;
  }
  c = 0;
  if (x) memcpy(&c, x->d, sizeof c);
  r = put_item(o, 0, c, NULL);
  for (j = 1; j <= c && r >= 0; j++) {
    snprintf(s2, sizeof s2, "%s:%d", sfx, j);
    r = encode(o, n->kids[0], s2, v);
  }
  return r;
}

/* matches items from *i against template n, binding named values into v */
static int fit(Node *n, const char *sfx, Mssg *m, int *i, Vals *v) {
  char s2[SZNAME];
  unsigned char *h;
  Item *it;
  int j;

  if (*i >= m->nitem) return 0;
  it = &m->it[(*i)++];
  if (it->type != n->type || (n->type == 0 && !n->counted && it->n != n->nkids)) return 0;
  if (n->name[0]) {
    snprintf(it->name, sizeof it->name, "%s%s", n->name, sfx);
    if (n->type == 0) j = vals_set(v, it->name, 0, 1, (unsigned char *)&it->n, sizeof it->n);
    else if ((h = malloc(it->nb + 1))) {
      swapcopy(h, m->b + it->off, it->nb, width(n->type));
      j = vals_set(v, it->name, n->type, it->n, h, it->nb);
      free(h);
    } else
      j = -ENOMEM;
    if (j < 0) return 0;
  }
  if (n->type) return 1;
  for (j = 0; j < it->n; j++) {
    snprintf(s2, sizeof s2, "%s:%d", sfx, j + 1);
    if (!fit(n->counted ? n->kids[0] : n->kids[j], n->counted ? s2 : sfx, m, i, v)) return 0;
  }
  return 1;
}

/* the definition of stream s, function f, sent by a side in who, whose body fits m */
static int md_match(Md *md, Mssg *m, int s, int f, int who, Vals *v) {
  int d, i, k;

  for (d = 0; d < md->ndef; d++) {
    Def *df = &md->defs[d];

    if (df->s != s || df->f != f || !(df->who & who)) continue;
    vals_clear(v);
    for (k = 0; k < m->nitem; k++) m->it[k].name[0] = 0;
    i = 0;
    if (df->body ? fit(df->body, "", m, &i, v) && i == m->nitem : m->nitem == 0) return d;
  }
  vals_clear(v);
  return -E_MDNODEF;
}

static int md_init(int mdid, int size, const char *name) {
  Md *m = getmd(mdid);
  int d;

  if (!m) return -EBADF;
  for (d = 0; d < m->ndef && strcmp(m->defs[d].name, name); d++);
  if (d == m->ndef) return -E_MDNODEF;
  vals_clear(&m->set);
  m->cur = d;
  m->size = size;
  return 0;
}

static int md_build(int mdid, const char *name, int amount, const unsigned char *d) {
  Md *m = getmd(mdid);
  char base[SZNAME];
  unsigned char *t;
  Node *n;
  int r, c;

  if (!m) return -EBADF;
  if (m->cur < 0) return -E_MDNODEF;
  snprintf(base, sizeof base, "%s", name);
  base[strcspn(base, ":")] = 0;
  if (!base[0] || !(n = findnode(m->defs[m->cur].body, base))) return -ENODEV;
  if (n->type == 0) return vals_set(&m->set, name, 0, 1, d, sizeof(int));
  if (!istext(n->type)) return vals_set(&m->set, name, n->type, amount, d, amount * width(n->type));
  if (!(t = padtext(amount, (const char *)d, &c))) return -ENOMEM;
  r = vals_set(&m->set, name, n->type, c, t, c);
  free(t);
  return r;
}

/* encodes definition d with values v into buf of size bytes */
static int md_encode(Md *m, int d, Vals *v, unsigned char *buf, int size) {
  Mssg o;
  int r = 0;

  memset(&o, 0, sizeof o);
  if (m->defs[d].body) r = encode(&o, m->defs[d].body, "", v);
  if (r >= 0) r = o.len > size ? -E2BIG : o.len;
  if (r > 0 && buf) memcpy(buf, o.b, r);
  mssg_free(&o);
  return r;
}

static int md_end(int mdid, unsigned char *buf) {
  Md *m = getmd(mdid);
  int r;

  if (!m) return -EBADF;
  if (m->cur < 0) return -E_MDNODEF;
  r = md_encode(m, m->cur, &m->set, buf, m->size);
  vals_clear(&m->set);
  m->cur = -1;
  return r;
}

static int md_find(int mdid, const unsigned char *msg, int len, int sf, char *name) {
  Md *m = getmd(mdid);
  int d;

  if (!m) return -EBADF;
  vals_clear(&m->got);
  mssg_free(&m->found);
  if ((d = parse(&m->found, msg, len)) < 0 ||
      (d = md_match(m, &m->found, (sf >> 8) & 0x7F, sf & 0xFF, 3, &m->got)) < 0) {
    mssg_free(&m->found);
    return d;
  }
  text(name, SZNAME, m->defs[d].name);
  return d + 1;
}

static int md_next(int mdid, const char *key, int amount, unsigned char *val) {
  Md *m = getmd(mdid);
  Val *v;
  int n, w;

  if (!m) return -EBADF;
  if (!(v = vals_get(&m->got, key))) return -ENODEV;
  n = v->n < amount ? v->n : amount;
  w = v->type ? width(v->type) : (int)sizeof(int);
  if (n > 0) memcpy(val, v->d, n * w);
  return n;
}

static int md_exit(int mdid) {
  Md *m = getmd(mdid);

  if (!m) return -EBADF;
  vals_clear(&m->got);
  mssg_free(&m->found);
  return 0;
}

static int md_autores(int mdid, const unsigned char *head, unsigned char *msg, int len, int size,
                      char *inq, char *ans, int *sf) {
  Md *m = getmd(mdid);
  int s = head[2] & 0x7F, f = head[3], d, a, r;
  Vals v = { 0, NULL };
  Mssg p;

  if (!m) return -EBADF;
  memset(&p, 0, sizeof p);
  d = parse(&p, msg, len) < 0 ? -E_MDNODEF : md_match(m, &p, s, f, 3 - m->who, &v);
  mssg_free(&p);
  if (d < 0) return d;
  for (a = 0; a < m->ndef; a++)
    if (m->defs[a].s == s && m->defs[a].f == f + 1 && (m->defs[a].who & m->who)) break;
  r = a < m->ndef ? md_encode(m, a, &v, msg, size) : -E_MDNOREPLY;
  vals_clear(&v);
  if (r < 0) return r;
  text(inq, SZNAME, m->defs[d].name);
  text(ans, SZNAME, m->defs[a].name);
  *sf = s << 8 | (f + 1);
  return r;
}

static int md_dump(int mdid) {
  Md *m = getmd(mdid);
  int d;

  if (!m) return -EBADF;
  for (d = 0; d < m->ndef; d++) printf("%s\n", m->defs[d].line);
  fflush(stdout);
  return 0;
}

static int md_terminate(int mdid) {
  Md *m = getmd(mdid);

  if (!m) return -EBADF;
  md_free(m);
  return 0;
}

ENTRY(int _TDSMDMssgInitializeC(int flags, int fd, const char *folder), md_initialize(fd, folder))
ENTRY(int _TDSMDMssgTerminateC(int md, int flags), md_terminate(md))
void _TDSMDMssgTableDumpC(int md, int flags, int reserved) {
  pthread_mutex_lock(&mu);
  md_dump(md);
  pthread_mutex_unlock(&mu);
}
ENTRY(int _TDSMDMssgInitC(int md, int flags, unsigned char *buf, int size, const char *name),
      md_init(md, size, name))
ENTRY(int _TDSMDMssgEndC(int md, int flags, unsigned char *buf), md_end(md, buf))
ENTRY(int _TDSMDMssgBuildC(int md, int flags, unsigned char *buf, const char *name, int amount,
                           const unsigned char *d),
      md_build(md, name, amount, d))
ENTRY(int _TDSMDMssgFindC(int md, int flags, const unsigned char *msg, int len, int sf, char *name),
      md_find(md, msg, len, sf, name))
ENTRY(int _TDSMDMssgExitC(int md, int flags, unsigned char *msg), md_exit(md))
ENTRY(int _TDSMDMssgNextC(int md, int flags, unsigned char *msg, const char *key, int amount,
                          unsigned char *val),
      md_next(md, key, amount, val))
ENTRY(int _TDSMDMssgNextLC(int md, int flags, unsigned char *msg, int *type, int *amount,
                           char *out, int max),
      mssg_next(getmd(md) ? &getmd(md)->found : NULL, type, NULL, amount, NULL, 0, out, max))
ENTRY(int _TDSMDMssgAutoResC(int md, int flags, const unsigned char *head, unsigned char *msg,
                             int len, int size, char *inq, char *ans, int *sf),
      md_autores(md, head, msg, len, size, inq, ans, sf))
