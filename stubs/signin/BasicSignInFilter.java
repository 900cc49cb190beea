/*
 * Stand-in for the sign-in service: a plain servlet filter that checks HTTP Basic credentials
 * against the gebruiker table. For good credentials the request's user principal is the
 * Gebruiker and isUserInRole answers gemeente, regio, provincie and rijk from its fields. Without
 * credentials a request is anonymous, except on the paths of the init-param "protected", which
 * ask for credentials (401 with a Basic challenge), as do wrong credentials.
 */
package signin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import nl.b3p.pzh.rwbp.entity.Gebruiker;

import org.stripesstuff.stripersist.Stripersist;

public class BasicSignInFilter implements Filter {

    private List<String> protectedPaths = Arrays.asList();

    public void init(FilterConfig config) throws ServletException {
        String paths = config.getInitParameter("protected");
        if (paths != null) {
            protectedPaths = Arrays.asList(paths.trim().split("\\s*,\\s*"));
        }
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
            for (String p : protectedPaths) {
                if (p.length() > 0 && path.startsWith(p)) {
                    challenge(response);
                    return;
                }
            }
            chain.doFilter(req, resp);
            return;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        final Gebruiker gebruiker = find(credentials[0], credentials.length > 1 ? credentials[1] : "");
        if (gebruiker == null) {
            challenge(response);
            return;
        }
        chain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public java.security.Principal getUserPrincipal() {
                return gebruiker;
            }

            @Override
            public boolean isUserInRole(String role) {
                return ("gemeente".equals(role) && gebruiker.getGemeente() != null)
                        || ("regio".equals(role) && gebruiker.getRegio() != null)
                        || ("provincie".equals(role) && gebruiker.getProvincie() != null)
                        || ("rijk".equals(role) && gebruiker.isRijk());
            }
        }, resp);
    }

    private Gebruiker find(String name, String password) {
        try {
            List<Gebruiker> list = Stripersist.getEntityManager()
                    .createQuery("FROM Gebruiker WHERE gebruikersnaam = :naam", Gebruiker.class)
                    .setParameter("naam", name).getResultList();
            if (list.size() == 1 && password.equals(list.get(0).getWachtwoord())) {
                return list.get(0);
            }
            return null;
        } finally {
            Stripersist.requestComplete();
        }
    }

    private void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"bouwplannen\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    public void destroy() {
    }
}
